#include <jni.h>
#include <pthread.h>
#include <speex/speex.h>

/* One narrowband encoder and decoder, shared by every open Speex object until the last one closes. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int users = 0;
static int frame_size;
static void *enc_state;
static void *dec_state;
static SpeexBits enc_bits;
static SpeexBits dec_bits;

JNIEXPORT jint JNICALL Java_org_cocos2dx_speex_encode_Speex_open(JNIEnv *env, jobject obj, jint compression)
{
	int quality = compression;
	pthread_mutex_lock(&lock);
	if (users++ == 0) {
		enc_state = speex_encoder_init(&speex_nb_mode);
		dec_state = speex_decoder_init(&speex_nb_mode);
		speex_bits_init(&enc_bits);
		speex_bits_init(&dec_bits);
		speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &frame_size);
	}
	speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &quality);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_org_cocos2dx_speex_encode_Speex_getFrameSize(JNIEnv *env, jobject obj)
{
	return frame_size;
}

/* Encodes the whole frames among size samples of lin from offset; returns the byte count. */
JNIEXPORT jint JNICALL Java_org_cocos2dx_speex_encode_Speex_encode(JNIEnv *env, jobject obj,
		jshortArray lin, jint offset, jbyteArray encoded, jint size)
{
	jshort *in = (*env)->GetShortArrayElements(env, lin, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, encoded, NULL);
	int i, bytes;

	speex_bits_reset(&enc_bits);
	for (i = 0; i + frame_size <= size; i += frame_size)
		speex_encode_int(enc_state, in + offset + i, &enc_bits);
	bytes = speex_bits_write(&enc_bits, (char *) out, (*env)->GetArrayLength(env, encoded));
	(*env)->ReleaseShortArrayElements(env, lin, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, encoded, out, 0);
	return bytes;
}

/* Decodes size bytes into lin, as many frames as lin holds; returns the sample count. */
JNIEXPORT jint JNICALL Java_org_cocos2dx_speex_encode_Speex_decode(JNIEnv *env, jobject obj,
		jbyteArray encoded, jshortArray lin, jint size)
{
	jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
	jshort *out = (*env)->GetShortArrayElements(env, lin, NULL);
	int max = (*env)->GetArrayLength(env, lin);
	int samples = 0;

	speex_bits_read_from(&dec_bits, (char *) in, size);
	while (samples + frame_size <= max && speex_bits_remaining(&dec_bits) > 0
			&& speex_decode_int(dec_state, &dec_bits, out + samples) == 0)
		samples += frame_size;
	(*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, lin, out, 0);
	return samples;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_speex_encode_Speex_close(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	if (users > 0 && --users == 0) {
		speex_encoder_destroy(enc_state);
		speex_decoder_destroy(dec_state);
		speex_bits_destroy(&enc_bits);
		speex_bits_destroy(&dec_bits);
	}
	pthread_mutex_unlock(&lock);
}
