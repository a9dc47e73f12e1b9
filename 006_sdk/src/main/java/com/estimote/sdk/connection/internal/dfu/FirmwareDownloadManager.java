/*
 * Obtains a firmware package for a DFU upload. It reuses a file in the app cache whose base name
 * matches the URL's, or else downloads the package there with OkHttp. A .tar package is turned
 * into a .zip holding only the entries chosen by the update flags, a .zip is passed through
 * unchanged, and any other extension is rejected. The flag setters must be called before start(),
 * because conversion reads them. The result reaches FirmwareDownloadManagerCallback synchronously
 * for a cached file, and on an OkHttp worker thread after a download.
 */
package com.estimote.sdk.connection.internal.dfu;

import android.content.Context;

import com.estimote.sdk.exception.EstimoteException;
import com.estimote.sdk.internal.Flags;
import com.estimote.sdk.internal.utils.L;
import com.estimote.sdk.repackaged.jtar.TarEntry;
import com.estimote.sdk.repackaged.jtar.TarInputStream;
import com.estimote.sdk.repackaged.okhttp_v2_2_0.com.squareup.okhttp.Callback;
import com.estimote.sdk.repackaged.okhttp_v2_2_0.com.squareup.okhttp.OkHttpClient;
import com.estimote.sdk.repackaged.okhttp_v2_2_0.com.squareup.okhttp.Protocol;
import com.estimote.sdk.repackaged.okhttp_v2_2_0.com.squareup.okhttp.Request;
import com.estimote.sdk.repackaged.okhttp_v2_2_0.com.squareup.okhttp.Response;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.BufferedSink;
import com.estimote.sdk.repackaged.okio_v1_3_0.okio.Okio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.estimote.sdk.internal.Preconditions.checkNotNull;

/**
 * Takes care of downloading and unpacking firmwares for Estimote devices
 */
public class FirmwareDownloadManager {

    /**
     * Entry names that verifyFile decides on; any other entry in the tar, factory_startup.hex
     * included, is left out of the zip.
     */
    private static final String FILE_NAME_BOOTLOADER = "bootloader.hex";
    private static final String FILE_NAME_SOFTDEVICE = "softdevice.hex";
    private static final String FILE_NAME_APPLICATION = "application.hex";
    private static final String FILE_NAME_MANIFEST = "manifest.json";
    private static final String FILE_NAME_FACTORY_STARTUP = "factory_startup.hex";
    private static final String INIT_PACKET_APPLICATION = "application.dat";
    private static final String INIT_PACKET_BOOTLOADER = "bootloader.dat";
    private static final String INIT_PACKET_SYSTEM = "system.dat";

    private final OkHttpClient client;
    private final String firmwareUrl;
    private final FirmwareDownloadManagerCallback callback;
    private final Context context;

    /**
     * Selection flags read during tar conversion; all start false, so a flag that is never set
     * drops its files.
     */
    private boolean applicationNeedsUpdate;
    private boolean bootloaderNeedsUpdate;
    private boolean softdeviceNeedsUpdate;

    public FirmwareDownloadManager(Context context, String firmwareUrl, FirmwareDownloadManagerCallback callback) {
        this.firmwareUrl = firmwareUrl;
        this.callback = callback;
        this.context = context;

        client = new OkHttpClient();
        // Connect, write and read each wait up to 30 seconds before the call fails through
        // onFailure.
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);

        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        protocols.add(Protocol.HTTP_2);
        client.setProtocols(protocols);
    }

    public void start() {

        File cachedFile = getCachedFirmwareFile(firmwareUrl);

        // The cache is used unless the disable-caching flag is set; otherwise the download runs
        // and its result replaces the cached copy of the same name.
        if (!Flags.DISABLE_FIRMWARE_CACHING.isSet(context) && cachedFile != null) {

            L.v("start() -> using cached firmware file");
            // A cached .zip is reused as is, so its entries reflect the flags in effect when it
            // was built, not the current ones.
            callback.onSuccess(processFirmwareFile(cachedFile));

        } else {

            L.v("start() -> downloading firmware file");

            Request url = new Request.Builder().url(this.firmwareUrl).build();
            client.newCall(url).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    callback.onFailure(new EstimoteException("Could not download firmware", e));
                }

                @Override
                public void onResponse(Response response) {
                    L.d(response.toString());
                    try {
                        // Non-2xx statuses become an IOException so they take the same failure
                        // path as a failed write, e.g. a 404 reports "Could not download firmware:
                        // 404".
                        if (!response.isSuccessful()) {
                            throw new IOException("Could not download firmware: " + response.code());
                        }
                        // The cache file is named after the last path segment of the URL, which
                        // lets a later start() find it.
                        String fileName = getFileNameFromUrl(firmwareUrl);
                        callback.onSuccess(processFirmwareFile(getFileFromResponse(response, fileName)));
                    } catch (IOException e) {
                        callback.onFailure(new EstimoteException(e.getMessage()));
                    }
                }
            });
        }
    }

    private File processFirmwareFile(File firmwareFile) {
        // Chosen by file-name suffix alone; the EstimoteException thrown here is unchecked, since
        // no throws clause is declared.
        if (firmwareFile.getName().endsWith(".tar")) {
            return convertTarFileToZip(firmwareFile);
        } else if (firmwareFile.getName().endsWith(".zip")) {
            return firmwareFile;
        } else {
            throw new EstimoteException("Downloaded firmware file is in wrong format");
        }
    }

    private File getFileFromResponse(Response response, String filename) throws IOException {
        // Writes the whole response body into the cache directory, replacing any file already
        // there with that name.
        File firmwareFile = new File(context.getCacheDir(), filename);
        BufferedSink sink = Okio.buffer(Okio.sink(firmwareFile));
        sink.writeAll(response.body().source());
        sink.close();
        L.d("UnpackFirmwareFile() -> unpacked file: " + firmwareFile.getName() + " (size = " + firmwareFile.length() + ")");
        return firmwareFile;
    }

    private File getCachedFirmwareFile(String filename) {

        checkNotNull(filename);

        // Takes the text between the URL's last slash and its last dot, e.g. ".../fw-1.2.tar"
        // gives "fw-1.2", which matches either fw-1.2.tar or fw-1.2.zip in the cache.
        String filenameWithoutExtension = filename.substring(filename.lastIndexOf("/") + 1, filename.lastIndexOf("."));
        File[] cachedFiles = context.getCacheDir().listFiles();
        // Returns the first regular file whose name, minus its last extension, equals that base
        // name; the order comes from listFiles and is not sorted.
        for (File f : cachedFiles) {
            if (f.isFile()) {
                int lastDotIndex = Math.abs(f.getName().lastIndexOf("."));
                if (lastDotIndex < f.getName().length()) {
                    String name = f.getName().substring(0, lastDotIndex);
                    if (name.equals(filenameWithoutExtension)) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    private File convertTarFileToZip(File tarFile) {

        try {
            checkNotNull(tarFile);

            if (!tarFile.exists()) {
                throw new IOException("Firmware file does not exist");
            }

            // The zip keeps the tar's base name with a .zip extension, e.g. fw-1.2.tar becomes
            // fw-1.2.zip, so getCachedFirmwareFile finds it on the next run.
            File zipFile = new File(context.getCacheDir(), tarFile.getName().substring(0, tarFile.getName().lastIndexOf(".")) + ".zip");
            TarInputStream tis = new TarInputStream(new BufferedInputStream(new FileInputStream(tarFile)));
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));

            TarEntry tarEntry;
            while ((tarEntry = tis.getNextEntry()) != null) {
                int count;
                byte data[] = new byte[2048];

                // Filtering uses the name as stored in the tar, so bootloader.dat is judged by the
                // bootloader flag before it is renamed.
                if (verifyFile(tarEntry.getName())) {

                    // The bootloader init packet is stored in the zip as the system init packet
                    if (tarEntry.getName().equals(INIT_PACKET_BOOTLOADER)) {
                        tarEntry.setName(INIT_PACKET_SYSTEM);
                    }

                    L.d("convertTarFileToZip() -> Adding file to zip: " + tarEntry.getName());

                    ZipEntry zipEntry = new ZipEntry(tarEntry.getName());
                    zos.putNextEntry(zipEntry);
                    while ((count = tis.read(data)) != -1) {
                        zos.write(data, 0, count);
                    }
                }
            }

            zos.flush();
            // The zip must be closed before DFU reads it, since closing writes the zip's central
            // directory.
            zos.close();
            tis.close();

            // The tar is deleted so only the zip remains under this base name; the result is
            // logged, and a failed delete does not stop the conversion.
            boolean deletedTarFile = tarFile.delete();

            L.d("convertTarFileToZip() -> filesize=" + zipFile.length() + " filename=" + zipFile.getCanonicalPath() + " deleted old file = " + deletedTarFile);

            return zipFile;

        } catch (IOException e) {
            L.e("Error while converting firmware file from .tar to .zip", e);
            // On any I/O error the original tar file is returned instead of a zip.
            return tarFile;
        }
    }

    private boolean verifyFile(String name) {

        // system.dat needs both the bootloader and softdevice flags, and manifest.json is always
        // kept. Example: with only the bootloader flag set, the zip gets manifest.json,
        // bootloader.hex, and bootloader.dat stored as system.dat.
        switch (name) {
            case INIT_PACKET_APPLICATION: return applicationNeedsUpdate;
            case INIT_PACKET_BOOTLOADER: return bootloaderNeedsUpdate;
            case FILE_NAME_SOFTDEVICE: return softdeviceNeedsUpdate;
            case FILE_NAME_MANIFEST: return true;
            case FILE_NAME_APPLICATION: return applicationNeedsUpdate;
            case FILE_NAME_BOOTLOADER: return bootloaderNeedsUpdate;
            case INIT_PACKET_SYSTEM: return bootloaderNeedsUpdate && softdeviceNeedsUpdate;
            default: return false;
        }
    }

    public static String getFileNameFromUrl(String url) {
        // Keeps the text after the last slash and cuts off any query and fragment, e.g.
        // "a/b/fw.tar?v=2#x" gives "fw.tar".
        return url.substring(url.lastIndexOf('/') + 1).split("\\?")[0].split("#")[0];
    }

    public interface FirmwareDownloadManagerCallback {

        void onSuccess(File firmwareFile);
        void onFailure(EstimoteException exception);
    }

    public void setApplicationNeedsUpdate(boolean applicationNeedsUpdate) {
        this.applicationNeedsUpdate = applicationNeedsUpdate;
    }

    public void setBootloaderNeedsUpdate(boolean bootloaderNeedsUpdate) {
        this.bootloaderNeedsUpdate = bootloaderNeedsUpdate;
    }

    public void setSoftdeviceNeedsUpdate(boolean softdeviceNeedsUpdate) {
        this.softdeviceNeedsUpdate = softdeviceNeedsUpdate;
    }
}
