/* Stand-in for the native game core libgame (the cocos2d-x game, loaded by SplashActivity with
 * System.loadLibrary("game")). No game runs here: it implements the native methods of
 * com.evsara.apphelperbase.SNSGameHelperBase and com.evsara.snsutils.SNSJNIHelper that the Java code
 * calls, keeps what the game is told in a small in-memory store and prints one line per call to stdout:
 *   libgame: name(arguments)
 * (the same line also goes to Android's log, tag "libgame").
 * Kept: game data, JSON data, task data (old and new), resource counts per type (addGameResource
 * adds, getGameResource reads; 0 until added).
 * setGameData(null) starts a new game: no game data until the game is given some.
 * Answers of a fresh game: no first-charge offer (0), no purchase wheel or big-win wheel, bet "0",
 * new task data "{}", no session stats (null), server key 0.
 * checkNonce always refuses (the purchase check stays in force); getDESKeyString gives no key (null).
 * getHashOfString gives the lowercase hex MD5 of the string's (JNI modified) UTF-8 bytes. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GH(name) JNIEXPORT void JNICALL Java_com_evsara_apphelperbase_SNSGameHelperBase_##name
#define GHR(type, name) JNIEXPORT type JNICALL Java_com_evsara_apphelperbase_SNSGameHelperBase_##name
#define JH(type, name) JNIEXPORT type JNICALL Java_com_evsara_snsutils_SNSJNIHelper_##name
#define ARGS JNIEnv *env, jobject self
#define SAY(...) say(env, __func__, __VA_ARGS__)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* the Java string as a malloc'd C string, NULL for null */
static char *cstr(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (!s)
		return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* the line also goes to Android's log (tag "libgame"), where a native library's output goes on a
 * device; under Robolectric ShadowLog keeps it, so tests can see what reached the game core */
static void logcat(JNIEnv *env, const char *line)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
	if (i)
		(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "libgame"), (*env)->NewStringUTF(env, line));
	(*env)->ExceptionClear(env);
}

/* prints "libgame: name(args)"; types has one letter per argument: s jstring, i jint,
 * z jboolean, d jdouble or jfloat, o any other object */
static void say(JNIEnv *env, const char *fn, const char *types, ...)
{
	const char *p = strchr(strchr(fn + 16, '_') + 1, '_') + 1; /* skip Java_com_evsara_<pkg>_<class>_ */
	const char *t;
	char *line = NULL;
	size_t len = 0;
	FILE *out = open_memstream(&line, &len);
	va_list ap;
	for (; *p; p++) {
		fputc(*p, out);
		if (p[0] == '_' && p[1] == '1') /* JNI's escape of '_' */
			p++;
	}
	fputc('(', out);
	va_start(ap, types);
	for (t = types; *t; t++) {
		char *c, *q;
		if (t != types)
			fputs(", ", out);
		switch (*t) {
		case 's':
			c = cstr(env, va_arg(ap, jstring));
			if (c) {
				fputc('"', out);
				for (q = c; *q; q++) /* newlines as \n: one line per call */
					*q == '\n' ? fputs("\\n", out) : fputc(*q, out);
				fputc('"', out);
			} else {
				fputs("null", out);
			}
			free(c);
			break;
		case 'i': fprintf(out, "%d", va_arg(ap, int)); break;
		case 'z': fputs(va_arg(ap, int) ? "true" : "false", out); break;
		case 'd': fprintf(out, "%.15g", va_arg(ap, double)); break;
		default: va_arg(ap, jobject); fputs("<object>", out); break;
		}
	}
	va_end(ap);
	fputc(')', out);
	fclose(out);
	pthread_mutex_lock(&lock);
	printf("libgame: %s\n", line);
	fflush(stdout);
	pthread_mutex_unlock(&lock);
	logcat(env, line);
	free(line);
}

/* the store: text values by key */
typedef struct Entry {
	char *key, *val;
	struct Entry *next;
} Entry;
static Entry *store = NULL;

static Entry **find(const char *key)
{
	Entry **e = &store;
	while (*e && strcmp((*e)->key, key))
		e = &(*e)->next;
	return e;
}

/* stores a copy of val under key, NULL removes the key; the caller holds the lock */
static void set_locked(const char *key, const char *val)
{
	Entry **e = find(key), *d = *e;
	if (d && val) {
		free(d->val);
		d->val = strdup(val);
	} else if (d) {
		*e = d->next;
		free(d->key);
		free(d->val);
		free(d);
	} else if (val) {
		d = calloc(1, sizeof *d);
		d->key = strdup(key);
		d->val = strdup(val);
		d->next = store;
		store = d;
	}
}

static void put(JNIEnv *env, const char *key, jstring val)
{
	char *c = cstr(env, val);
	pthread_mutex_lock(&lock);
	set_locked(key, c);
	pthread_mutex_unlock(&lock);
	free(c);
}

/* the value stored under key as a Java string, else def */
static jstring get(JNIEnv *env, const char *key, const char *def)
{
	Entry *e;
	const char *v;
	jstring r;
	pthread_mutex_lock(&lock);
	e = *find(key);
	v = e ? e->val : def;
	r = v ? (*env)->NewStringUTF(env, v) : NULL;
	pthread_mutex_unlock(&lock);
	return r;
}

/* adds v to the number stored under key (0 when none); returns the sum */
static int add(const char *key, int v)
{
	char buf[32];
	Entry *e;
	pthread_mutex_lock(&lock);
	e = *find(key);
	v += e ? atoi(e->val) : 0;
	snprintf(buf, sizeof buf, "%d", v);
	set_locked(key, buf);
	pthread_mutex_unlock(&lock);
	return v;
}

/* game data, JSON data, task data */
GHR(jboolean, setGameData)(ARGS, jstring s) { SAY("s", s); put(env, "gameData", s); return JNI_TRUE; }
GHR(jstring, getGameData)(ARGS) { SAY(""); return get(env, "gameData", NULL); }
GHR(jboolean, setJsonData)(ARGS, jstring s) { SAY("s", s); put(env, "jsonData", s); return JNI_TRUE; }
GHR(jstring, getJsonData)(ARGS) { SAY(""); return get(env, "jsonData", NULL); }
GH(setTaskDataNative)(ARGS, jstring s) { SAY("s", s); put(env, "taskData", s); }
GHR(jstring, getTaskDataNative)(ARGS) { SAY(""); return get(env, "taskData", NULL); }
GH(setTaskDataNewNative)(ARGS, jstring s) { SAY("s", s); put(env, "taskDataNew", s); }
GHR(jstring, getGameTaskDataNative)(ARGS) { SAY(""); return get(env, "taskDataNew", "{}"); }

/* resource counts per type */
GHR(jint, addGameResourceNative)(ARGS, jint type, jint count)
{
	char key[32];
	SAY("ii", type, count);
	snprintf(key, sizeof key, "resource %d", type);
	return add(key, count);
}

GHR(jint, getGameResourceNative)(ARGS, jint type)
{
	char key[32];
	SAY("i", type);
	snprintf(key, sizeof key, "resource %d", type);
	return add(key, 0);
}

/* answers of a fresh game */
GHR(jint, getNewPlayChargeCountNative)(ARGS) { SAY(""); return 0; }
GHR(jint, getServerKeyNative)(ARGS, jobject context) { SAY("o", context); return 0; }
GHR(jboolean, purchaseWheelIsPurchase)(ARGS) { SAY(""); return JNI_FALSE; }
GHR(jboolean, purchaseWheelModel)(ARGS) { SAY(""); return JNI_FALSE; }
GHR(jboolean, isShowBigwinWheelNative)(ARGS, jstring itemID) { SAY("s", itemID); return JNI_FALSE; }
GHR(jstring, RACEgetBetNative)(ARGS) { SAY(""); return (*env)->NewStringUTF(env, "0"); }
GHR(jstring, getSessionStatNative)(ARGS) { SAY(""); return NULL; }
GHR(jstring, getStatExportDataNative)(ARGS) { SAY(""); return NULL; }

/* told only: printed */
GH(setGoldsAmount)(ARGS) { SAY(""); }
GH(setNewPlayOverOneDayNative)(ARGS) { SAY(""); }
GH(initGameDataNative)(ARGS) { SAY(""); }
GH(onDestroyNative)(ARGS) { SAY(""); }
GH(onResumeFromBackgroundNative)(ARGS) { SAY(""); }
GH(purchaseWheelOpen)(ARGS) { SAY(""); }
GH(RACEreArrPrizeInfoNative)(ARGS) { SAY(""); }
GH(RACEclearOtherPlayersNative)(ARGS) { SAY(""); }
GH(RACEclearPlayerTop3InfosNative)(ARGS) { SAY(""); }
GH(RACEclearPrizeInfosNative)(ARGS) { SAY(""); }
GH(beginSyncWithServerBeforeChangeAccountNative)(ARGS) { SAY(""); }
GH(beginSyncWithServerForNewAccountNative)(ARGS) { SAY(""); }
GH(setRewardEnable2Native)(ARGS, jint type) { SAY("i", type); }
GH(NBreceiveNative)(ARGS, jint option) { SAY("i", option); }
GH(NBsetRewardEnable2Native)(ARGS, jint type) { SAY("i", type); }
GH(purchaseWheelCoupon)(ARGS, jint couponAddup) { SAY("i", couponAddup); }
GH(RACEsetInRaceGameStateNative)(ARGS, jint stage) { SAY("i", stage); }
GH(onStartTalkingNative)(ARGS, jboolean talking) { SAY("z", talking); }
GH(onJoinVoiChannelNative)(ARGS, jboolean result) { SAY("z", result); }
GH(purchaseSucceedNative)(ARGS, jstring itemID) { SAY("s", itemID); }
GH(setIapCollectNumberNative)(ARGS, jstring itemID) { SAY("s", itemID); }
GH(selectGenderNative)(ARGS, jstring gender) { SAY("s", gender); }
GH(setFacebookUserInfoNative)(ARGS, jstring info) { SAY("s", info); }
GH(postNotificationTo2dxNative)(ARGS, jstring name) { SAY("s", name); }
GH(setStartRewardNative)(ARGS, jint MTT, jstring seed) { SAY("is", MTT, seed); }
GH(RACEsetJoinStateByTypeNative)(ARGS, jint type, jstring flag) { SAY("is", type, flag); }
GH(alertCallBackNative)(ARGS, jint buttonId, jstring inputValue) { SAY("is", buttonId, inputValue); }
GH(purchaseWheelSetting)(ARGS, jint itemCount, jint itemType) { SAY("ii", itemCount, itemType); }
GH(severToSetMissionByTag)(ARGS, jint tag, jint endTime) { SAY("ii", tag, endTime); }
GH(RACEsetSelfIndexNative)(ARGS, jint index, jint rank) { SAY("ii", index, rank); }
GH(setRecentListNative)(ARGS, jstring name, jint prize, jint time) { SAY("sii", name, prize, time); }
GH(setRankListNative)(ARGS, jstring name, jint prize) { SAY("si", name, prize); }
GH(fileLoadingPercentNative)(ARGS, jstring fileName, jint percent) { SAY("si", fileName, percent); }
GH(setBuyCardListNative)(ARGS, jint prize, jstring content, jint status) { SAY("isi", prize, content, status); }
GH(setWorldCollectionNative)(ARGS, jdouble num, jint machine_id) { SAY("di", num, machine_id); }
GH(setChrCollectionNumNative)(ARGS, jdouble num) { SAY("d", num); }
GH(RACEsetRoomInfoBigNumberNative)(ARGS, jdouble num) { SAY("d", num); }
GH(RACEgenPrizeInfoNative)(ARGS, jint rank, jdouble prize) { SAY("id", rank, prize); }
GH(initChristmasDayMachineNative)(ARGS, jint time, jdouble m1, jdouble m2, jdouble m3) { SAY("iddd", time, m1, m2, m3); }
GH(setThreeFriendHeadImageNative)(ARGS, jstring icon1, jstring icon2, jstring icon3, jint ticketId) { SAY("sssi", icon1, icon2, icon3, ticketId); }
GH(setIapPercentNative)(ARGS, jstring itemID, jfloat percent) { SAY("sd", itemID, percent); }
GH(selectCountryNative)(ARGS, jstring cName, jstring cId, jstring cTelCode) { SAY("sss", cName, cId, cTelCode); }
GH(setUserProfileNative)(ARGS, jstring name, jstring gender, jstring country) { SAY("sss", name, gender, country); }
GH(bindSNSIdNative)(ARGS, jstring snsid, jstring name) { SAY("ss", snsid, name); }
GH(RACEgenPlayerNameNative)(ARGS, jstring fbid, jstring name) { SAY("ss", fbid, name); }
GH(onGetInviteFriends)(ARGS, jstring notifyname, jstring data) { SAY("ss", notifyname, data); }
GH(RACEsetJoinStartNative)(ARGS, jint status, jint overtime, jint membNum, jdouble allprize, jint stage1, jint stage2) { SAY("iiidii", status, overtime, membNum, allprize, stage1, stage2); }
GH(RACEsetJoinStartNative2)(ARGS, jint status, jint overtime, jint membNum, jdouble allprize) { SAY("iiid", status, overtime, membNum, allprize); }
GH(VIPsetVipFromSeverGetInfoNative)(ARGS, jstring name, jint gender, jstring email, jstring country) { SAY("siss", name, gender, email, country); }
GH(RACEgenPlayerTop3InfosNative)(ARGS, jdouble score, jint rank, jstring fbid, jstring icon, jstring name, jint uid) { SAY("disssi", score, rank, fbid, icon, name, uid); }
GH(RACEgenOtherPlayerNative)(ARGS, jdouble score, jint rank, jstring fbid, jstring icon, jstring name, jint uid) { SAY("disssi", score, rank, fbid, icon, name, uid); }

/* SNSJNIHelper */
static const uint32_t K[64] = {
	0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
	0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
	0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
	0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
	0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
	0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
	0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
	0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};
static const unsigned char R[16] = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

/* MD5 (RFC 1321) of s as 32 lowercase hex digits */
static void md5hex(const char *s, char hex[33])
{
	size_t len = strlen(s), n = ((len + 8) / 64 + 1) * 64, off;
	unsigned char *m = calloc(n, 1);
	uint32_t h[4] = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
	uint64_t bits = (uint64_t)len * 8;
	int i;
	memcpy(m, s, len);
	m[len] = 0x80;
	for (i = 0; i < 8; i++)
		m[n - 8 + i] = (unsigned char)(bits >> (8 * i));
	for (off = 0; off < n; off += 64) {
		uint32_t w[16], a = h[0], b = h[1], c = h[2], d = h[3], f, t;
		int g;
		for (i = 0; i < 16; i++)
			w[i] = m[off + 4 * i] | m[off + 4 * i + 1] << 8 | m[off + 4 * i + 2] << 16 | (uint32_t)m[off + 4 * i + 3] << 24;
		for (i = 0; i < 64; i++) {
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (d & b) | (~d & c);
				g = (5 * i + 1) % 16;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) % 16;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) % 16;
			}
			t = a + f + K[i] + w[g];
			a = d;
			d = c;
			c = b;
			b += t << R[i / 16 * 4 + i % 4] | t >> (32 - R[i / 16 * 4 + i % 4]);
		}
		h[0] += a;
		h[1] += b;
		h[2] += c;
		h[3] += d;
	}
	free(m);
	for (i = 0; i < 16; i++) {
		unsigned v = (h[i / 4] >> (8 * (i % 4))) & 0xff;
		hex[2 * i] = "0123456789abcdef"[v >> 4];
		hex[2 * i + 1] = "0123456789abcdef"[v & 15];
	}
	hex[32] = 0;
}

static jstring hash(JNIEnv *env, jstring str)
{
	char hex[33], *c = cstr(env, str);
	md5hex(c ? c : "", hex);
	free(c);
	return (*env)->NewStringUTF(env, hex);
}

JH(jstring, getHashOfString)(ARGS, jstring str) { SAY("s", str); return hash(env, str); }
JH(jbyteArray, getDESKeyString)(ARGS) { SAY(""); return NULL; }
JH(jboolean, checkNonce)(ARGS, jstring nonce, jstring str) { SAY("ss", nonce, str); return JNI_FALSE; }
