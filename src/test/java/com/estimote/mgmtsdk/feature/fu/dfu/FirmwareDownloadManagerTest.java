/*
 * FirmwareDownloadManager fetches a firmware tar from a URL and hands back two zip files, one for
 * the bootloader and one for the application. Each test gets a cloud started fresh in setUp and
 * stopped in tearDown. download() starts a manager and idles until its callback sets done. The
 * first test checks both zips' entries and that a second download of the same URL is served from
 * the cache. The second checks that a 404 is reported and leaves nothing in the cache directory.
 */
package com.estimote.mgmtsdk.feature.fu.dfu;

import com.estimote.coresdk.cloud.CloudResult;
import com.estimote.coresdk.common.exception.EstimoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipFile;

import standins.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirmwareDownloadManagerTest {

    private CloudStandIn cloud;

    @Before
    public void setUp() {
        cloud = CloudStandIn.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void tarIsSplitIntoBootloaderAndApplicationZipsAndServedFromTheCacheNextTime() throws IOException {
        // The URL carries a query string, and the second download is still served without a new
        // request.
        String url = cloud.baseUrl() + "/files/F3.3-4.13.2.tar?token=signed";

        Download first = download(url);
        assertNull(first.failure);
        // The bootloader zip gets the bootloader image, system.dat and its own manifest.json; the
        // application zip gets the application pair and a manifest.
        assertEquals(set("bootloader.hex", "system.dat", "manifest.json"), entries(first.bootloader));
        assertEquals(set("application.hex", "application.dat", "manifest.json"), entries(first.application));

        Download second = download(url);
        assertNull(second.failure);
        // Both downloads hand back the same application file path.
        assertEquals(first.application, second.application);
        // Across both downloads only one GET under /files/ reached the cloud.
        assertEquals(1, cloud.requests("GET", "/files/").size());
    }

    @Test
    public void failedDownloadIsReportedAndNotCached() {
        String url = cloud.baseUrl() + "/files/F3.3-9.9.9.tar";

        assertTrue(download(url).failure.getMessage().contains("404"));
        // The failed download leaves no file named after the tar in the app's cache directory.
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "F3.3-9.9.9.tar").exists());
    }

    private static Download download(String url) {
        Download result = new Download();
        // start() returns before the download ends, so the wait below is what makes the result
        // readable.
        new FirmwareDownloadManager(RuntimeEnvironment.getApplication(), url, result).start();
        CloudResult.idleUntil(() -> result.done);
        return result;
    }

    private static Set<String> entries(File zip) throws IOException {
        Set<String> names = new HashSet<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    private static Set<String> set(String... names) {
        Set<String> set = new HashSet<>();
        Collections.addAll(set, names);
        return set;
    }

    /**
     * done is volatile and written after the files or the failure, so once the wait sees it true
     * those fields are visible.
     */
    private static class Download implements FirmwareDownloadManager.FirmwareDownloadManagerCallback {
        volatile boolean done;
        File bootloader;
        File application;
        EstimoteException failure;

        @Override
        public void onSuccess(File bootloaderFile, File applicationFile) {
            bootloader = bootloaderFile;
            application = applicationFile;
            done = true;
        }

        @Override
        public void onFailure(EstimoteException exception) {
            failure = exception;
            done = true;
        }
    }
}
