/*
 * Stand-in for the absent native library libusbmux (JNI), loaded by
 * com.velnenor.xperiatransfermobile.ios.iossync.mux.Mux. Its one native method,
 * setConfiguration(fd, configuration), selects the USB configuration of the device whose usbfs
 * file descriptor the Java side got from UsbDeviceConnection.getFileDescriptor(): it issues the
 * USBDEVFS_SETCONFIGURATION ioctl on that descriptor.
 * Returns 0 on success, or the negated errno of the failed ioctl.
 */
#include <errno.h>
#include <jni.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

JNIEXPORT jint JNICALL
Java_com_velnenor_xperiatransfermobile_ios_iossync_mux_Mux_setConfiguration(JNIEnv *env, jobject self,
                                                                          jint fd, jint configuration)
{
    unsigned int config = (unsigned int) configuration;
    (void) env;
    (void) self;
    if (ioctl(fd, USBDEVFS_SETCONFIGURATION, &config) < 0) {
        return -errno;
    }
    return 0;
}
