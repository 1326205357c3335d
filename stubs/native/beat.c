/*
 * Stand-in for the app's own native library libbeat (System.loadLibrary("beat")): the native half
 * of com.valrelor.beat.audio.Mpg123Decoder, over Debian's libmpg123, which does the decoding.
 * One mpg123 handle per decoder, in file mode (openFile) or feed mode (openFeed). decode returns
 * mpg123's own codes: 0 ok, -10 need more input, -11 new format, -12 done, -1 error.
 * getCurrentSeconds counts the seconds of PCM decoded so far; a seek does not move it.
 * Codegen's fingerprint functions are not stood in for.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <mpg123.h>

/* what the Java handle points at */
typedef struct {
	mpg123_handle *mh;
	double seconds;
} decoder;

#define DECODER(h) ((decoder *) (intptr_t) (h))
#define HANDLE(h) (DECODER(h)->mh)

JNIEXPORT void JNICALL Java_com_valrelor_beat_audio_Mpg123Decoder_initialize(JNIEnv *env, jclass cls) {
	mpg123_init();
}

/* A new handle that puts out signed 16-bit PCM at the stream's own rate and channels; 0 on failure. */
JNIEXPORT jlong JNICALL Java_com_valrelor_beat_audio_Mpg123Decoder_create(JNIEnv *env, jobject self) {
	int err;
	const long *rates;
	size_t count, i;
	decoder *d;
	mpg123_handle *mh = mpg123_new(NULL, &err);
	if (mh == NULL) {
		return 0;
	}
	mpg123_param(mh, MPG123_ADD_FLAGS, MPG123_QUIET, 0);
	mpg123_format_none(mh);
	mpg123_rates(&rates, &count);
	for (i = 0; i < count; i++) {
		mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
	}
	d = calloc(1, sizeof(decoder));
	d->mh = mh;
	return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_com_valrelor_beat_audio_Mpg123Decoder_openFile(JNIEnv *env, jobject self, jlong handle, jstring path) {
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	int ret = mpg123_open(HANDLE(handle), cpath);
	if (ret != MPG123_OK) {
		char message[512];
		snprintf(message, sizeof message, "cannot open %s: %s", cpath, mpg123_strerror(HANDLE(handle)));
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
	}
	(*env)->ReleaseStringUTFChars(env, path, cpath);
}

JNIEXPORT void JNICALL Java_com_valrelor_beat_audio_Mpg123Decoder_openFeed(JNIEnv *env, jobject self, jlong handle) {
	mpg123_open_feed(HANDLE(handle));
}

JNIEXPORT void JNICALL Java_com_valrelor_beat_audio_Mpg123Decoder_seek(JNIEnv *env, jobject self, jlong handle, jdouble seconds) {
	long rate;
	int channels, encoding;
	if (mpg123_getformat2(HANDLE(handle), &rate, &channels, &encoding, 0) == MPG123_OK) {
		mpg123_seek(HANDLE(handle), (off_t) (seconds * rate), SEEK_SET);
	}
}

/*
 * Feeds length bytes of buffer from offset (none when buffer is null or length <= 0; a file-mode
 * handle reads its file) and decodes into pcmBuffer; pcmBufferOutlen[0] gets the PCM byte count.
 */
JNIEXPORT jint JNICALL Java_com_valrelor_beat_audio_Mpg123Decoder_decode(JNIEnv *env, jobject self, jlong handle,
		jbyteArray buffer, jint offset, jint length, jbyteArray pcmBuffer, jintArray pcmBufferOutlen) {
	mpg123_handle *mh = HANDLE(handle);
	size_t done = 0;
	int ret, channels, encoding;
	long rate;
	jsize outsize = (*env)->GetArrayLength(env, pcmBuffer);
	jbyte *out = (*env)->GetByteArrayElements(env, pcmBuffer, NULL);
	if (buffer != NULL && length > 0) {
		jbyte *in = (*env)->GetByteArrayElements(env, buffer, NULL);
		ret = mpg123_decode(mh, (const unsigned char *) in + offset, length, (unsigned char *) out, outsize, &done);
		(*env)->ReleaseByteArrayElements(env, buffer, in, JNI_ABORT);
	} else {
		/* a feed-mode handle decodes what was fed before; a file-mode handle reads on */
		ret = mpg123_read(mh, (unsigned char *) out, outsize, &done);
	}
	(*env)->ReleaseByteArrayElements(env, pcmBuffer, out, 0);
	/* 0: a pending new-format message stays for decode to return */
	if (done > 0 && mpg123_getformat2(mh, &rate, &channels, &encoding, 0) == MPG123_OK) {
		DECODER(handle)->seconds += (double) done / (rate * channels * mpg123_encsize(encoding));
	}
	jint outlen = (jint) done;
	(*env)->SetIntArrayRegion(env, pcmBufferOutlen, 0, 1, &outlen);
	return ret;
}

/* {rate, channels, bits per sample} of the current output */
JNIEXPORT void JNICALL Java_com_valrelor_beat_audio_Mpg123Decoder_getFormat(JNIEnv *env, jobject self, jlong handle, jintArray outputFormat) {
	long rate = 0;
	int channels = 0, encoding = 0;
	jint format[3];
	mpg123_getformat(HANDLE(handle), &rate, &channels, &encoding);
	format[0] = (jint) rate;
	format[1] = channels;
	format[2] = encoding ? mpg123_encsize(encoding) * 8 : 0;
	(*env)->SetIntArrayRegion(env, outputFormat, 0, 3, format);
}

JNIEXPORT jdouble JNICALL Java_com_valrelor_beat_audio_Mpg123Decoder_getCurrentSeconds(JNIEnv *env, jobject self, jlong handle) {
	return DECODER(handle)->seconds;
}

JNIEXPORT void JNICALL Java_com_valrelor_beat_audio_Mpg123Decoder_delete(JNIEnv *env, jobject self, jlong handle) {
	mpg123_close(HANDLE(handle));
	mpg123_delete(HANDLE(handle));
	free(DECODER(handle));
}
