/*
 * Stands in for the native Hysteria SDK core (libhysteria), which cannot be had here: the natives of
 * com.app.jiyun.HysteriaVpnService. Registering keeps a global reference to the running service (the
 * SDK's old way to reach VpnService.protect; it now passes fds over @bobo_vpn_fd_control, see
 * darkvpn_jni.c); unregistering drops it if it is still that service.
 */
#include <jni.h>
#include <pthread.h>

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jobject service;

JNIEXPORT void JNICALL Java_com_app_jiyun_HysteriaVpnService_nativeRegisterService(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    if (service) (*env)->DeleteGlobalRef(env, service);
    service = (*env)->NewGlobalRef(env, self);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_app_jiyun_HysteriaVpnService_nativeUnregisterService(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&mu);
    if (service && (*env)->IsSameObject(env, service, self)) {
        (*env)->DeleteGlobalRef(env, service);
        service = NULL;
    }
    pthread_mutex_unlock(&mu);
}
