/*
 * JNI glue behind com.taldelor.jni.Native: libopus (encoder, decoder, packet queries) and speexdsp
 * (jitter buffer, resampler, echo canceller). Handles are native pointers carried in a jlong.
 */
#include <jni.h>
#include <stdint.h>
#include <pthread.h>
#include <opus/opus.h>
#include <speex/speex_jitter.h>
#include <speex/speex_resampler.h>
#include <speex/speex_echo.h>

#define FN(name) JNICALL Java_com_taldelor_jni_Native_##name
#define PTR(h) ((void *)(intptr_t)(h))
#define HANDLE(p) ((jlong)(intptr_t)(p))

static jint get0(JNIEnv *env, jintArray a) {
	jint v;
	(*env)->GetIntArrayRegion(env, a, 0, 1, &v);
	return v;
}

static void set0(JNIEnv *env, jintArray a, jint v) {
	(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

/* ---- opus ---- */

JNIEXPORT jlong FN(ailiaoEncoderCreate)(JNIEnv *env, jclass c, jint rate, jint channels, jint application) {
	int err;
	return HANDLE(opus_encoder_create(rate, channels, application, &err));
}

/* Setters only (4002 bitrate, 4006 VBR...): the odd requests are getters and take a pointer. */
JNIEXPORT jint FN(ailiaoEncoderCtl)(JNIEnv *env, jclass c, jlong enc, jint request, jint value) {
	return opus_encoder_ctl(PTR(enc), request, value);
}

JNIEXPORT jint FN(ailiaoEncode)(JNIEnv *env, jclass c, jlong enc, jshortArray pcm, jint frameSize, jbyteArray data, jint maxDataBytes) {
	/* AudioSender passes 1500 with an 80-byte array: the array's length is the real cap. */
	jint cap = (*env)->GetArrayLength(env, data);
	jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, data, NULL);
	int n = opus_encode(PTR(enc), in, frameSize, (unsigned char *)out, maxDataBytes < cap ? maxDataBytes : cap);
	(*env)->ReleaseByteArrayElements(env, data, out, 0);
	(*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
	return n;
}

JNIEXPORT void FN(ailiaoEncoderDestroy)(JNIEnv *env, jclass c, jlong enc) {
	opus_encoder_destroy(PTR(enc));
}

JNIEXPORT jlong FN(ailiaoDecoderCreate)(JNIEnv *env, jclass c, jint rate, jint channels) {
	int err;
	return HANDLE(opus_decoder_create(rate, channels, &err));
}

/* data null = loss concealment. A negative result throws, for AudioDecoder's catch. */
JNIEXPORT jint FN(ailiaoDecodeFloat)(JNIEnv *env, jclass c, jlong dec, jbyteArray data, jint len, jfloatArray pcm, jint frameSize, jint decodeFec) {
	jbyte *in = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
	jfloat *out = (*env)->GetFloatArrayElements(env, pcm, NULL);
	int n = opus_decode_float(PTR(dec), (unsigned char *)in, len, out, frameSize, decodeFec);
	(*env)->ReleaseFloatArrayElements(env, pcm, out, 0);
	if (in)
		(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	if (n < 0)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), opus_strerror(n));
	return n;
}

JNIEXPORT void FN(ailiaoDecoderDestroy)(JNIEnv *env, jclass c, jlong dec) {
	opus_decoder_destroy(PTR(dec));
}

JNIEXPORT jint FN(ailiaoPacketGetFrames)(JNIEnv *env, jclass c, jbyteArray data, jint len) {
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	int n = opus_packet_get_nb_frames((unsigned char *)p, len);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return n;
}

JNIEXPORT jint FN(ailiaoPacketGetSamplesPerFrame)(JNIEnv *env, jclass c, jbyteArray data, jint rate) {
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	int n = opus_packet_get_samples_per_frame((unsigned char *)p, rate);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return n;
}

/* ---- speexdsp jitter buffer; packets are com.taldelor.jni.JitterBufferPacket ---- */

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

#define GETI(o, name) (*env)->GetIntField(env, o, field(env, o, name, "I"))
#define SETI(o, name, v) (*env)->SetIntField(env, o, field(env, o, name, "I"), v)
#define DATA(o) ((jbyteArray)(*env)->GetObjectField(env, o, field(env, o, "data", "[B")))

JNIEXPORT jlong FN(ailiao_1buffer_1init)(JNIEnv *env, jclass c, jint step) {
	return HANDLE(jitter_buffer_init(step));
}

/* AudioDecoder's finalize passes 0 when it ran without a jitter buffer. */
JNIEXPORT void FN(ailiao_1buffer_1destroy)(JNIEnv *env, jclass c, jlong jb) {
	if (jb)
		jitter_buffer_destroy(PTR(jb));
}

/* The jitter buffer copies the data. */
JNIEXPORT void FN(ailiao_1buffer_1put)(JNIEnv *env, jclass c, jlong jb, jobject packet) {
	jbyteArray data = DATA(packet);
	JitterBufferPacket p = { NULL, GETI(packet, "len"), GETI(packet, "timestamp"), GETI(packet, "span"), GETI(packet, "sequence"), 0 };
	p.data = (char *)(*env)->GetByteArrayElements(env, data, NULL);
	jitter_buffer_put(PTR(jb), &p);
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *)p.data, JNI_ABORT);
}

/* packet.data is preallocated by the caller and packet.len is its capacity. 0 = OK, 1 = missing, 2 = insertion. */
JNIEXPORT jint FN(ailiao_1buffer_1get)(JNIEnv *env, jclass c, jlong jb, jobject packet, jint desiredSpan, jintArray startOffset) {
	jbyteArray data = DATA(packet);
	JitterBufferPacket p = { NULL, GETI(packet, "len"), 0, 0, 0, 0 };
	jint offset = 0;
	p.data = (char *)(*env)->GetByteArrayElements(env, data, NULL);
	int r = jitter_buffer_get(PTR(jb), &p, desiredSpan, &offset);
	(*env)->ReleaseByteArrayElements(env, data, (jbyte *)p.data, 0);
	SETI(packet, "len", p.len);
	SETI(packet, "timestamp", p.timestamp);
	SETI(packet, "span", p.span);
	SETI(packet, "sequence", p.sequence);
	if (startOffset)
		set0(env, startOffset, offset);
	return r;
}

JNIEXPORT jint FN(ailiao_1buffer_1get_1pointer_1timestamp)(JNIEnv *env, jclass c, jlong jb) {
	return jitter_buffer_get_pointer_timestamp(PTR(jb));
}

JNIEXPORT void FN(ailiao_1buffer_1tick)(JNIEnv *env, jclass c, jlong jb) {
	jitter_buffer_tick(PTR(jb));
}

/* value[0] in and out: 0 = set margin, 1 = get margin, 3 = available count... */
JNIEXPORT jint FN(ailiao_1buffer_1ctl)(JNIEnv *env, jclass c, jlong jb, jint request, jintArray value) {
	jint v = get0(env, value);
	int r = jitter_buffer_ctl(PTR(jb), request, &v);
	set0(env, value, v);
	return r;
}

/* speexdsp reads neither the packet nor the start offset here. */
JNIEXPORT jint FN(ailiao_1buffer_1update_1delay)(JNIEnv *env, jclass c, jlong jb, jobject packet, jintArray startOffset) {
	return jitter_buffer_update_delay(PTR(jb), NULL, NULL);
}

/* ---- speexdsp resampler ---- */

JNIEXPORT jlong FN(ailiao_1resampler_1init)(JNIEnv *env, jclass c, jint channels, jint inRate, jint outRate, jint quality) {
	int err;
	return HANDLE(speex_resampler_init(channels, inRate, outRate, quality, &err));
}

/* inLen[0] and outLen[0] go in as sizes and come back as the samples used and written. */
JNIEXPORT jint FN(ailiao_1resampler_1process_1int)(JNIEnv *env, jclass c, jlong rs, jint channel, jshortArray in, jintArray inLen, jshortArray out, jintArray outLen) {
	spx_uint32_t il = get0(env, inLen), ol = get0(env, outLen);
	jshort *i = (*env)->GetShortArrayElements(env, in, NULL);
	jshort *o = (*env)->GetShortArrayElements(env, out, NULL);
	int r = speex_resampler_process_int(PTR(rs), channel, i, &il, o, &ol);
	(*env)->ReleaseShortArrayElements(env, out, o, 0);
	(*env)->ReleaseShortArrayElements(env, in, i, JNI_ABORT);
	set0(env, inLen, il);
	set0(env, outLen, ol);
	return r;
}

JNIEXPORT void FN(ailiao_1resampler_1destroy)(JNIEnv *env, jclass c, jlong rs) {
	speex_resampler_destroy(PTR(rs));
}

/* ---- speexdsp echo canceller: one process-wide state, used by capture and playback threads ---- */

static SpeexEchoState *echo;
static pthread_mutex_t echo_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void FN(ailiaoCreate)(JNIEnv *env, jclass c, jint rate, jint frameSize) {
	pthread_mutex_lock(&echo_lock);
	if (echo)
		speex_echo_state_destroy(echo);
	echo = speex_echo_state_init(frameSize, frameSize * 10);
	speex_echo_ctl(echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
	pthread_mutex_unlock(&echo_lock);
}

JNIEXPORT void FN(ailiaoReset)(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&echo_lock);
	if (echo)
		speex_echo_state_reset(echo);
	pthread_mutex_unlock(&echo_lock);
}

/* One far-end (playback) frame of the state's frame size; len is that size. */
JNIEXPORT void FN(ailiaoBufferFarend)(JNIEnv *env, jclass c, jshortArray farend, jint len) {
	jshort *f = (*env)->GetShortArrayElements(env, farend, NULL);
	pthread_mutex_lock(&echo_lock);
	if (echo)
		speex_echo_playback(echo, f);
	pthread_mutex_unlock(&echo_lock);
	(*env)->ReleaseShortArrayElements(env, farend, f, JNI_ABORT);
}

/* Cancels one near-end frame into out, against far when given, else against the buffered far end.
 * Returns 1 when it wrote a processed frame. len and delay are fixed by the state. */
JNIEXPORT jint FN(ailiaoProcess)(JNIEnv *env, jclass c, jshortArray near, jshortArray far, jshortArray out, jint len, jint delay) {
	jshort *n = (*env)->GetShortArrayElements(env, near, NULL);
	jshort *f = far ? (*env)->GetShortArrayElements(env, far, NULL) : NULL;
	jshort *o = (*env)->GetShortArrayElements(env, out, NULL);
	int wrote = 0;
	pthread_mutex_lock(&echo_lock);
	if (echo) {
		if (f)
			speex_echo_cancellation(echo, n, f, o);
		else
			speex_echo_capture(echo, n, o);
		wrote = 1;
	}
	pthread_mutex_unlock(&echo_lock);
	(*env)->ReleaseShortArrayElements(env, out, o, 0);
	if (f)
		(*env)->ReleaseShortArrayElements(env, far, f, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, near, n, JNI_ABORT);
	return wrote;
}
