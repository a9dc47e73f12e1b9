package com.estimote.mgmtsdk.feature.fu.dfu;

import android.content.Context;

import com.estimote.coresdk.common.config.Flags;
import com.estimote.coresdk.common.exception.EstimoteException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import okio.BufferedSink;
import okio.Okio;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A class that utilizes OkHttp 2.2 to perform firmware download.
 */
class FirmwareDownloadManager {
    
    private static final String FILE_NAME_BOOTLOADER = "bootloader.hex";
    private static final String FILE_NAME_SOFTDEVICE = "softdevice.hex";
    private static final String FILE_NAME_APPLICATION = "application.hex";
    private static final String FILE_NAME_MANIFEST = "manifest.json";
    private static final String FILE_NAME_FACTORY_STARTUP = "factory_startup.hex";
    private static final String INIT_PACKET_APPLICATION = "application.dat";
    private static final String INIT_PACKET_BOOTLOADER = "bootloader.dat";
    private static final String INIT_PACKET_SYSTEM = "system.dat";

    /**
     * Entry names a .tar member must match exactly to be copied into the bootloader .zip;
     * bootloader.dat is also renamed to system.dat on the way in.
     */
    private static final Set<String> bootloaderFileList = new HashSet<>();
    /**
     * Entry names copied into the application .zip; the manifest is shared with the bootloader
     * set, so both archives carry it.
     */
    private static final Set<String> applicationFileList = new HashSet<>();

    static {
        bootloaderFileList.add(FILE_NAME_BOOTLOADER);
        bootloaderFileList.add(FILE_NAME_MANIFEST);
        bootloaderFileList.add(INIT_PACKET_BOOTLOADER);
        bootloaderFileList.add(INIT_PACKET_SYSTEM);

        applicationFileList.add(FILE_NAME_APPLICATION);
        applicationFileList.add(FILE_NAME_MANIFEST);
        applicationFileList.add(INIT_PACKET_APPLICATION);
    }

    private final String firmwareUrl;
    private final FirmwareDownloadManagerCallback callback;
    private final Context context;
    private final OkHttpClient client;
    private boolean applicationNeedsUpdate;
    private boolean bootloaderNeedsUpdate;
    private boolean softdeviceNeedsUpdate;

    /**
     * Constructor
     *
     * @param context Context of the application
     * @param firmwareUrl url where firmware file can be downloaded from
     * @param callback interface through which results of firmware download will be passed to
     */
    FirmwareDownloadManager(Context context,
            String firmwareUrl,
            FirmwareDownloadManagerCallback callback) {

        this.firmwareUrl = firmwareUrl;
        this.callback = callback;
        this.context = context;

        // One client per manager, so the 30 second timeouts and protocol list apply only to this
        // download.
        client = new OkHttpClient();
        client.setConnectTimeout(30, TimeUnit.SECONDS);
        client.setWriteTimeout(30, TimeUnit.SECONDS);
        client.setReadTimeout(30, TimeUnit.SECONDS);
        List<Protocol> protocols = new ArrayList<>();
        protocols.add(Protocol.HTTP_1_1);
        protocols.add(Protocol.HTTP_2);
        client.setProtocols(protocols);
    }

    /**
     * Starts downloading the file, or uses the cached one if caching is enabled.
     * Checks if file is a .tar archive and converts it into .zip file for consumption by firmware
     * update controller
     */
    public void start() {
        // see if we already cached the file from previous updates
        File cachedFile = getCachedFirmwareFile(firmwareUrl);
        // With caching disabled the file is fetched again even when a copy with the same name sits
        // in the cache directory.
        boolean disableFlag = Flags.DISABLE_FIRMWARE_CACHING.isSet(context);

        if (disableFlag || cachedFile == null) {
            L.v("start() -> downloading firmware file");

            Request request = new Request.Builder().url(firmwareUrl).build();
            // The callbacks run on an OkHttp worker thread, so the result callback is not invoked
            // on the caller's thread in this branch.
            client.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Request request, IOException e) {
                    callback.onFailure(
                            new EstimoteException("Could not download firmware", e));
                }

                @Override public void onResponse(Response response) {
                    L.d(response.toString());

                    try {
                        if (!response.isSuccessful()) {
                            response.body().close();
                            throw new EstimoteException("Could not download firmware, response code " + response.code());
                        }
                        // Get file name
                        String fileName = getFileNameFromUrl(firmwareUrl);

                        // The body is written to the cache directory under the URL's last path
                        // segment, which is the name the cache lookup later searches for.
                        File file = getFileFromResponse(response, fileName);
                        // The same downloaded file is processed twice, once per file set, so a
                        // .tar yields two separate .zip files.
                        File bootloaderFile = processFirmwareFile(file, true);
                        File applicationFile = processFirmwareFile(file, false);

                        callback.onSuccess(bootloaderFile, applicationFile);

                    } catch (IOException e) {
                        callback.onFailure(
                                new EstimoteException(e.getMessage()));
                    } catch (EstimoteException e) {
                        callback.onFailure(
                                e);
                    }
                }
            });
        } else {
            L.v("start() -> using cached firmware file");

            // Only EstimoteException is caught here, since no IOException can reach this branch.
            try {
                File bootloaderFile = processFirmwareFile(cachedFile, true);
                File applicationFile = processFirmwareFile(cachedFile, false);

                callback.onSuccess(bootloaderFile, applicationFile);
            } catch (EstimoteException e) {
                callback.onFailure(
                        e);
            }
        }
    }

    /**
     * Since DFU Lib currently accepts only .zip files as firmware package, this function check if
     * it's necessary to convert file from .tar format into .zip.
     * If it's not, file is returned intact, otherwise it is converted and converted file is
     * returned.
     *
     * @param file file to be processed
     * @param bootloaderFiles true to pick the bootloader files, false to pick the application files
     * @return firmware file
     */
    private File processFirmwareFile(File file, boolean bootloaderFiles){
        // Only the extension decides the path; a .zip is passed through untouched and serves as
        // both the bootloader and the application package.
        if (file.getName().endsWith(".tar")) {
            return convertTarFileToZip(file, bootloaderFiles);
        } else if (file.getName().endsWith(".zip")) {
            return file;
        } else {
            throw new EstimoteException("Downloaded firmware file is in wrong format");
        }
    }

    /**
     * Extracts the firmware file from the response of the download request.
     *
     * @param response response of the download request
     * @param filename name of the file it should be saved under
     * @return file that was downloaded and received through response
     * @throws IOException this is thrown when file cannot be created
     */
    private File getFileFromResponse(Response response, String filename) throws IOException {
        File file = new File(context.getCacheDir(), filename);
        File tmpFile = new File(context.getCacheDir(), filename + ".tmp");
        BufferedSink sink = Okio.buffer(Okio.sink(tmpFile));

        sink.writeAll(response.body().source());
        sink.close();
        if (!tmpFile.renameTo(file)) {
            throw new IOException("Could not save firmware file");
        }

        L.d("UnpackFirmwareFile() -> unpacked file: " + file.getName() + " (size = " + file.length() + ")");
        return file;
    }

    /**
     * Gets firmware file from cache directory if its already present
     *
     * @param firmwareUrl url where firmware file can be downloaded from
     * @return Firmware File in cache directory or null if it doesn't exist
     */
    private File getCachedFirmwareFile(String firmwareUrl) {
        Preconditions.checkNotNull(firmwareUrl);

        String tarFilename = getFileNameFromUrl(firmwareUrl);
        // listFiles() returns null if the cache directory cannot be read, which would make the
        // loop throw.
        File[] cachedFiles = context.getCacheDir().listFiles();

        for (File f : cachedFiles) {
            if (f.isFile()) {
                String name = f.getName();
                if (name.equals(tarFilename)) {
                    return f;
                }
            }
        }

        return null;

    }

    /**
     * Converts the downloaded .tar firmware package into a .zip file containing only the
     * bootloader files or only the application files. The bootloader init packet is stored
     * as system.dat in the resulting .zip file.
     *
     * It's necessary, since current DFU Lib implementation only accepts .zip files.
     * @param firmwarePackageFile .tar file that was downloaded
     * @param bootloaderFiles true to pick the bootloader files, false to pick the application files
     * @return converted .zip file
     */
    private File convertTarFileToZip(File firmwarePackageFile, boolean bootloaderFiles) {

        try {

            Preconditions.checkNotNull(firmwarePackageFile);

            if (!firmwarePackageFile.exists()) {
                throw new IOException("Firmware file does not exist");
            }

            // Output zip file name is the same as input .tar file, with the exception of extension
            File zipFile = new File(context.getCacheDir(), firmwarePackageFile.getName()
                    .substring(0, firmwarePackageFile.getName().lastIndexOf(".")) + (bootloaderFiles ? "-bl.zip" : "-app.zip"));

            // Create input stream to read .tar archive and output stream to create .zip
            TarInputStream tis = new TarInputStream(
                    new BufferedInputStream(new FileInputStream(firmwarePackageFile)));
            ZipOutputStream zos = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(zipFile)));

            // Iterate through input archive file and for each selected file create new zip entry
            TarEntry tarEntry;
            while ((tarEntry = tis.getNextEntry()) != null) {

                // A fresh 2048-byte buffer is allocated for each entry, whether or not the entry
                // is copied.
                byte[] data = new byte[2048];

                if(verifyFile(tarEntry.getName(), bootloaderFiles)) {

                    // Store the bootloader init packet under the system init packet name
                    if (tarEntry.getName().equals(INIT_PACKET_BOOTLOADER)){
                        tarEntry.setName(INIT_PACKET_SYSTEM);
                    }

                    L.d("convertTarFileToZip() -> Adding file to zip: " + tarEntry.getName());

                    ZipEntry zipEntry = new ZipEntry(tarEntry.getName());
                    zos.putNextEntry(zipEntry);

                    int count;
                    // TarInputStream reads return -1 at the end of the current entry, so this
                    // copies exactly one member's bytes.
                    while ((count = tis.read(data)) != -1) {
                        zos.write(data, 0, count);
                    }
                }
            }

            // Streams are closed only on success; after an IOException they stay open.
            zos.flush();
            zos.close();
            tis.close();

            L.d("convertTarFileToZip() -> filesize=" + zipFile.length() + " filename=" + zipFile.getCanonicalPath());

            return zipFile;

        } catch (IOException e) {
            L.e("Error while converting firmware file from .tar to .zip", e);
            // On any failure the conversion error is passed on to the caller.
            throw new EstimoteException("Error while converting firmware file from .tar to .zip", e);
        }
    }

    private boolean verifyFile(String fileName, boolean bootloaderFiles) {
        return bootloaderFiles ? bootloaderFileList.contains(fileName) : applicationFileList.contains(fileName);
    }

    /**
     * Returns file name for provided url.
     *
     * @param url the same url that was used to download firmware file
     * @return filename of the firmware file
     */
    public static String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf('/') + 1)
                .split("\\?")[0]
                .split("#")[0];
    }

    /**
     * An interface with callbacks through which result of firmware download is communicated.
     */
    interface FirmwareDownloadManagerCallback {
        /**
         * Both arguments may be the same file when the package was already a .zip.
         */
        void onSuccess(File bootloaderFile, File applicationFile);
        void onFailure(EstimoteException exception);
    }
}
