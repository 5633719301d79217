/* libsharklog: SharkLog's native side: configs, custom pairs, tombstones, their upload, crash handlers. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <pthread.h>
#include <signal.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <unwind.h>
#include <sys/wait.h>
#ifdef __ANDROID__
#include <android/log.h>
#define LOG(prio, ...) __android_log_print(prio == 'E' ? ANDROID_LOG_ERROR : ANDROID_LOG_DEBUG, "SharkLog", __VA_ARGS__)
#else
#define LOG(prio, fmt, ...) fprintf(stderr, "%c/SharkLog: " fmt "\n", prio, __VA_ARGS__)
#endif
#define DEBUG(...) do { if (debug) LOG('D', __VA_ARGS__); } while (0)
#define JFN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_tencent_slog_sharklog_SharkLog_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)
#define COUNT(array) (sizeof array / sizeof *array)

/* SharkLog's dump config flags */
enum { DUMP_BACKTRACE_NATIVE = 1, DUMP_BACKTRACE_JAVA = 2, DUMP_SIGNAL_INFO = 16, DUMP_REGS = 32,
	DUMP_THREADS_INFO = 64, DUMP_STACK = 128, DUMP_FILE_DESCRIPTORS = 256, DUMP_LOGCAT = 1024 };

typedef struct entry { char *k, *v; struct entry *next; } entry;

static entry *configs, *pairs; /* in the order the keys came */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int debug, injected;
static JavaVM *vm;
static jclass logClass, throwableClass;
static jmethodID getStackTraceString, newThrowable;
static volatile sig_atomic_t handling;
static struct sigaction oldActions[NSIG];
static const char *signalNames[NSIG] = {[SIGSEGV] = "SIGSEGV", [SIGABRT] = "SIGABRT", [SIGBUS] = "SIGBUS",
	[SIGFPE] = "SIGFPE", [SIGILL] = "SIGILL"}; /* the signals handled */

static entry **find(entry **list, const char *k) {
	while (*list && strcmp((*list)->k, k)) list = &(*list)->next;
	return list;
}

static const char *value(entry *list, const char *k) {
	entry *e = *find(&list, k);
	return e ? e->v : NULL;
}

static char *cstr(JNIEnv *env, jstring js) {
	const char *chars = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
	char *copy = chars ? strdup(chars) : NULL;
	if (chars) (*env)->ReleaseStringUTFChars(env, js, chars);
	return copy;
}

/* v NULL removes k; else mode 0 adds or replaces, 1 only adds, 2 only replaces. Answers whether k was there. */
static int put(entry **list, const char *k, const char *v, int mode) {
	pthread_mutex_lock(&lock);
	entry **at = find(list, k), *e = *at;
	int had = e != NULL;
	if (!v && e) {
		*at = e->next;
		free(e->k);
		free(e->v);
		free(e);
	} else if (v && e && mode != 1) {
		free(e->v);
		e->v = strdup(v);
	} else if (v && !e && mode != 2) {
		*at = calloc(1, sizeof *e);
		(*at)->k = strdup(k);
		(*at)->v = strdup(v);
	}
	pthread_mutex_unlock(&lock);
	return had;
}

static char *get(JNIEnv *env, entry **list, jstring jk) {
	char *k = cstr(env, jk);
	pthread_mutex_lock(&lock);
	const char *v = value(*list, k);
	char *copy = v ? strdup(v) : NULL;
	pthread_mutex_unlock(&lock);
	free(k);
	return copy;
}

static jstring lookup(JNIEnv *env, entry **list, jstring jk) {
	char *v = get(env, list, jk);
	jstring s = v ? (*env)->NewStringUTF(env, v) : NULL;
	free(v);
	return s;
}

static void setConfig(const char *k, const char *v) {
	put(&configs, k, v, 0);
	DEBUG("config %s = %s", k, v ? v : "(unset)");
}

static void setInt(const char *k, int v) {
	char s[16];
	snprintf(s, sizeof s, "%d", v);
	setConfig(k, s);
}

#define STR_SETTER(name, key) JFN(void, name, jstring v) { char *s = cstr(env, v); setConfig(key, s); free(s); }
#define INT_SETTER(name, key) JFN(void, name, jint v) { setInt(key, v); }
STR_SETTER(setID4Client, "id4client")
STR_SETTER(setVersionName, "versionName")
STR_SETTER(setUserTag, "userTag")
STR_SETTER(setOSReleaseVersion, "osReleaseVersion")
STR_SETTER(setModel, "model")
STR_SETTER(setBrand, "brand")
STR_SETTER(setManufacturer, "manufacturer")
STR_SETTER(setNetworkType, "networkType")
STR_SETTER(setReportHost, "reportHost")
STR_SETTER(setReportPath, "reportPath")
STR_SETTER(setOSFingerprint, "osFingerprint")
STR_SETTER(setUUID, "uuid")
STR_SETTER(setTombstonePath, "tombstonePath")
INT_SETTER(setOS_1SDKInt, "osSDKInt")
INT_SETTER(setReportPort, "reportPort")
INT_SETTER(setNativeDumpConfig, "nativeDumpConfig")
INT_SETTER(setJavaDumpConfig, "javaDumpConfig")
INT_SETTER(setCSharpDumpConfig, "cSharpDumpConfig")
INT_SETTER(setIsRoot, "isRoot")

JFN(jstring, getStrConfig, jstring k) { return lookup(env, &configs, k); }

JFN(jint, getIntConfig, jstring k) {
	char *v = get(env, &configs, k);
	jint n = v ? atoi(v) : 0;
	free(v);
	return n;
}

static int pair(JNIEnv *env, jstring jk, jstring jv, int mode) {
	char *k = cstr(env, jk), *v = cstr(env, jv);
	int had = put(&pairs, k, v, mode);
	free(k);
	free(v);
	return had;
}

JFN(jboolean, appendCustomPair, jstring k, jstring v) { return !pair(env, k, v, 1); }
JFN(jboolean, updateCustomPair, jstring k, jstring v) { return pair(env, k, v, 2); }
JFN(jboolean, appendOrUpdateCustomPair, jstring k, jstring v) { pair(env, k, v, 0); return 1; }
JFN(jboolean, removeCustomPair, jstring k) { return pair(env, k, NULL, 0); }
JFN(jstring, queryCustomPair, jstring k) { return lookup(env, &pairs, k); }

JFN(void, initializeNative) {
	(*env)->GetJavaVM(env, &vm);
	if (!logClass) {
		logClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/util/Log"));
		throwableClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Throwable"));
		getStackTraceString = (*env)->GetStaticMethodID(env, logClass, "getStackTraceString",
			"(Ljava/lang/Throwable;)Ljava/lang/String;");
		newThrowable = (*env)->GetMethodID(env, throwableClass, "<init>", "()V");
	}
}

JFN(void, enableDebug) {
	debug = 1;
}

JFN(void, assureGlobalConfigsSet) {
	static const char *needed[] = {"id4client", "versionName", "uuid", "reportHost", "reportPort", "reportPath",
		"tombstonePath", "nativeDumpConfig", "javaDumpConfig", "cSharpDumpConfig"};
	pthread_mutex_lock(&lock);
	for (size_t i = 0; i < COUNT(needed); i++) {
		if (!value(configs, needed[i])) LOG('E', "config %s is not set", needed[i]);
	}
	pthread_mutex_unlock(&lock);
}

static void out(int fd, const char *fmt, ...) {
	char buf[1024];
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	if (n > 0) write(fd, buf, n < (int) sizeof buf ? n : (int) sizeof buf - 1);
}

static int section(int fd, int dumped, const char *title) {
	if (dumped) out(fd, "\n--- %s ---\n", title);
	return dumped;
}

/* each entry of /proc/self/task (tid and name) or of /proc/self/fd (fd and target) */
static void dumpDir(int fd, const char *dir, int fds) {
	DIR *d = opendir(dir);
	struct dirent *de;
	char path[300], val[300];
	while (d && (de = readdir(d))) {
		if (de->d_name[0] == '.') continue;
		snprintf(path, sizeof path, fds ? "%s/%s" : "%s/%s/comm", dir, de->d_name);
		int comm = fds ? -1 : open(path, O_RDONLY | O_CLOEXEC);
		ssize_t n = fds ? readlink(path, val, sizeof val - 1) : read(comm, val, sizeof val - 1);
		if (comm >= 0) close(comm);
		val[n > 0 ? n : 0] = 0;
		out(fd, "%s %s\n", de->d_name, strtok(val, "\n") ? val : "");
	}
	if (d) closedir(d);
}

static void dumpLogcat(int fd) {
	char pid[32];
	snprintf(pid, sizeof pid, "--pid=%d", getpid());
	pid_t child = fork();
	if (child == 0) {
		dup2(fd, 1);
		dup2(fd, 2);
		execlp("logcat", "logcat", "-d", pid, (char *) NULL);
		out(1, "logcat: %s\n", strerror(errno));
		_exit(127);
	}
	if (child > 0) waitpid(child, NULL, 0);
}

static void dumpJava(int fd, JNIEnv *env, jthrowable thr) {
	if (!thr) thr = (*env)->NewObject(env, throwableClass, newThrowable);
	char *trace = thr ? cstr(env, (*env)->CallStaticObjectMethod(env, logClass, getStackTraceString, thr)) : NULL;
	if (trace) write(fd, trace, strlen(trace));
	(*env)->ExceptionClear(env);
	free(trace);
}

static _Unwind_Reason_Code dumpFrame(struct _Unwind_Context *ctx, void *arg) {
	int *fdAndCount = arg;
	uintptr_t pc = _Unwind_GetIP(ctx);
	Dl_info info = {0};
	if (!pc || fdAndCount[1] >= 64) return _URC_END_OF_STACK;
	dladdr((void *) pc, &info);
	out(fdAndCount[0], "#%02d pc %p %s (%s+0x%lx)\n", fdAndCount[1]++, (void *) pc, info.dli_fname ? info.dli_fname : "?",
		info.dli_sname ? info.dli_sname : "?", (unsigned long) (pc - (uintptr_t) (info.dli_saddr ? info.dli_saddr : info.dli_fbase)));
	return _URC_NO_REASON;
}

static uintptr_t *dumpRegs(int fd, ucontext_t *uc, int flags) {
#if defined(__x86_64__)
	static const char *names[] = {"r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15", "rdi",
		"rsi", "rbp", "rbx", "rdx", "rax", "rcx", "rsp", "rip"};
	for (size_t i = 0; (flags & DUMP_REGS) && i < COUNT(names); i++) out(fd, "%-4s %016llx\n", names[i], uc->uc_mcontext.gregs[i]);
	return (uintptr_t *) uc->uc_mcontext.gregs[REG_RSP];
#elif defined(__aarch64__)
	for (int i = 0; (flags & DUMP_REGS) && i < 31; i++) out(fd, "x%-3d %016llx\n", i, uc->uc_mcontext.regs[i]);
	if (flags & DUMP_REGS) out(fd, "sp   %016llx\npc   %016llx\n", uc->uc_mcontext.sp, uc->uc_mcontext.pc);
	return (uintptr_t *) uc->uc_mcontext.sp;
#else
	if (flags & DUMP_REGS) out(fd, "registers not known on this architecture\n");
	return NULL;
#endif
}

/* PUTs the tombstone to reportHost:reportPort at reportPath; removes it on a 2xx answer */
static void upload(const char *path) {
	const char *host = value(configs, "reportHost"), *port = value(configs, "reportPort"), *reportPath = value(configs, "reportPath");
	struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai = NULL;
	struct timeval timeout = {2, 0};
	char buf[4096], answer[64] = "";
	int sock = -1, file = open(path, O_RDONLY | O_CLOEXEC);
	off_t size = lseek(file, 0, SEEK_END);
	if (file < 0 || lseek(file, 0, SEEK_SET) || !host || !port || getaddrinfo(host, port, &hints, &ai)) goto done;
	sock = socket(ai->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
	setsockopt(sock, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
	setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
	if (connect(sock, ai->ai_addr, ai->ai_addrlen)) goto done;
	ssize_t n = snprintf(buf, sizeof buf, "PUT %s HTTP/1.1\r\nHost: %s:%s\r\nContent-Type: text/plain\r\n"
		"Content-Length: %lld\r\nConnection: close\r\n\r\n", reportPath ? reportPath : "/", host, port, (long long) size);
	do {
		if (send(sock, buf, n, MSG_NOSIGNAL) != n) goto done;
	} while ((n = read(file, buf, sizeof buf)) > 0);
	n = recv(sock, answer, sizeof answer - 1, 0);
	answer[n > 0 ? n : 0] = 0;
	strtok(answer, "\r\n");
done:
	DEBUG("upload of %s to %s:%s%s: %s", path, host, port, reportPath, answer[0] ? answer : strerror(errno));
	if (!strncmp(answer, "HTTP/1.", 7) && answer[9] == '2') unlink(path);
	if (ai) freeaddrinfo(ai);
	if (sock >= 0) close(sock);
	if (file >= 0) close(file);
}

/* writes and uploads the tombstone of a Java crash (sig 0, thr) or of a native one */
static void report(JNIEnv *env, jthrowable thr, int sig, siginfo_t *si, ucontext_t *uc) {
	static int count;
	/* a crashing thread may hold the lock: a signal handler doesn't wait for it */
	int locked = !(sig ? pthread_mutex_trylock(&lock) : pthread_mutex_lock(&lock));
	const char *dir = value(configs, "tombstonePath"), *flagStr = value(configs, sig ? "nativeDumpConfig" : "javaDumpConfig");
	int flags = flagStr ? atoi(flagStr) : 0, fdAndCount[2] = {-1, 0};
	long now = time(NULL);
	char path[512];
	snprintf(path, sizeof path, "%s/sharklog-%ld-%d-%d-%s", dir ? dir : ".", now, getpid(), ++count, sig ? "native" : "java");
	int fd = fdAndCount[0] = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
	if (fd < 0) {
		LOG('E', "failed to write the tombstone %s: %s", path, strerror(errno));
		goto done;
	}
	out(fd, "*** SharkLog tombstone ***\ncrash: %s\ntime: %ld\npid: %d\ntid: %d\n", sig ? "native" : "java", now, getpid(), gettid());
	section(fd, 1, "configs");
	for (entry *e = configs; e; e = e->next) out(fd, "%s = %s\n", e->k, e->v);
	section(fd, 1, "custom pairs");
	for (entry *e = pairs; e; e = e->next) out(fd, "%s = %s\n", e->k, e->v);
	if (section(fd, sig && (flags & DUMP_SIGNAL_INFO), "signal")) {
		out(fd, "signal %d (%s), code %d, fault addr %p\n", sig, signalNames[sig], si->si_code, si->si_addr);
	}
	section(fd, sig && (flags & DUMP_REGS), "registers");
	uintptr_t *sp = sig ? dumpRegs(fd, uc, flags) : NULL;
	section(fd, sig && (flags & DUMP_STACK), "stack");
	for (int i = 0; sp && (flags & DUMP_STACK) && i < 32; i++) out(fd, "%p %016lx\n", (void *) (sp + i), (unsigned long) sp[i]);
	if (section(fd, sig && (flags & DUMP_BACKTRACE_NATIVE), "native backtrace")) _Unwind_Backtrace(dumpFrame, fdAndCount);
	if (section(fd, flags & DUMP_BACKTRACE_JAVA, "java backtrace") && !env) out(fd, "not a Java thread\n");
	if ((flags & DUMP_BACKTRACE_JAVA) && env) dumpJava(fd, env, thr);
	if (section(fd, flags & DUMP_THREADS_INFO, "threads")) dumpDir(fd, "/proc/self/task", 0);
	if (section(fd, flags & DUMP_FILE_DESCRIPTORS, "file descriptors")) dumpDir(fd, "/proc/self/fd", 1);
	if (section(fd, flags & DUMP_LOGCAT, "logcat")) dumpLogcat(fd);
	close(fd);
	DEBUG("tombstone written: %s", path);
	upload(path);
done:
	if (locked) pthread_mutex_unlock(&lock);
}

JFN(void, informJavaCrash, jthrowable thr) { report(env, thr, 0, NULL, NULL); }

static void onSignal(int sig, siginfo_t *si, void *uc) {
	/* one tombstone: a signal that comes while one is handled (the runtime's abort, say) writes none */
	if (!__sync_lock_test_and_set(&handling, 1)) {
		JNIEnv *env = NULL;
		if (!vm || (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) env = NULL;
		report(env, NULL, sig, si, uc);
	}
	sigaction(sig, &oldActions[sig], NULL);
	/* sent by kill or raise: send it on; a real fault comes again once this returns */
	if (si->si_code <= 0) raise(sig);
}

JFN(void, injectNativeCrashHandlerNative) {
	if (injected++) return;
	stack_t ss = {.ss_sp = malloc(128 * 1024), .ss_size = 128 * 1024};
	sigaltstack(&ss, NULL);
	struct sigaction sa = {.sa_sigaction = onSignal, .sa_flags = SA_SIGINFO | SA_ONSTACK};
	sigemptyset(&sa.sa_mask);
	for (int sig = 1; sig < NSIG; sig++) {
		if (signalNames[sig]) sigaction(sig, &sa, &oldActions[sig]);
	}
}
