/*
 * Robolectric tests for TextBitmap, which renders text into a 1280x720 pixel buffer of 4 bytes per
 * pixel, and for Util's controller profile lookup, JSON parsing and asset copying. The bitmap test
 * runs in native graphics mode so real glyphs are drawn, then checks alpha values at chosen rows
 * and columns. The asset test adds a zip as an extra asset path through reflection, then checks
 * that copying keeps an existing file and fails for a missing asset or a missing parent folder.
 */
package com.tencent.tcr.xr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetManager;

import com.tencent.tcr.sdk.hide.utils.ReflectUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The helpers the headset's native side calls.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeSideTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Rows are 1280 pixels of 4 bytes, alpha in the fourth byte: pixel (100, 355) is at (355 x
     * 1280 + 100) x 4 + 3 = 1818003, and & 0xff turns the signed byte into 0 to 255.
     */
    private static int alphaAt(ByteBuffer pixels, int x, int y) {
        return pixels.get((y * 1280 + x) * 4 + 3) & 0xff;
    }

    private static boolean rowHasInk(ByteBuffer pixels, int y) {
        for (int x = 0; x < 1280; x++) {
            if (alphaAt(pixels, x, y) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textBitmapDrawsCentredLines() {
        ByteBuffer pixels = TextBitmap.getByteBuffer("Connecting\nplease wait");
        // 1280 x 720 x 4 = 3686400 bytes.
        assertEquals(1280 * 720 * 4, pixels.remaining());
        // The two lines fall around the vertical middle: rows 355 and 400 hold ink, rows 300 above
        // and 460 below stay blank.
        assertTrue(rowHasInk(pixels, 355));
        assertTrue(rowHasInk(pixels, 400));
        assertFalse(rowHasInk(pixels, 300));
        assertFalse(rowHasInk(pixels, 460));
        // Columns 100 and 1180, near the left and right edges of an inked row, stay transparent,
        // so the text is centred horizontally.
        assertEquals(0, alphaAt(pixels, 100, 355));
        assertEquals(0, alphaAt(pixels, 1180, 355));
        // Empty or null text gives null rather than a blank buffer.
        assertNull(TextBitmap.getByteBuffer(""));
        assertNull(TextBitmap.getByteBuffer(null));
    }

    @Test
    public void utilProfilesAndJson() {
        // A brand maps to a controller profile path, and a null brand still gets a path rather
        // than null.
        assertEquals("pico/neo3_controller", Util.getProfilePathFromBrand("PICO"));
        assertEquals("oculus/touch_controller", Util.getProfilePathFromBrand(null));

        // The xr_assets_path key fills the field xrAssetsPath.
        assertEquals("/sdcard/xr", Util.fromJson("{\"xr_assets_path\":\"/sdcard/xr\"}", XrInitParams.class).xrAssetsPath);
        // The views arrive as a JSON string inside the JSON, so they need a second fromJson pass.
        NativeXrInfo info = Util.fromJson("{\"ipd\":0.063,\"xrViewsJsonString\":"
                + "\"{\\\"left\\\":{\\\"fov\\\":{\\\"left\\\":-0.8,\\\"right\\\":0.7,\\\"top\\\":0.9,\\\"bottom\\\":-0.6},"
                + "\\\"pose\\\":{\\\"position\\\":{\\\"x\\\":1,\\\"y\\\":2,\\\"z\\\":3}}}}\"}", NativeXrInfo.class);
        NativeXrViews views = Util.fromJson(info.xrViewsJsonString, NativeXrViews.class);
        assertEquals(0.7f, views.left.fov.getRight(), 0);
        assertEquals(-0.6f, views.left.fov.getBottom(), 0);
        assertEquals(3f, views.left.pose.position.z, 0);
        // An eye missing from the JSON stays null.
        assertNull(views.right);
        // Truncated JSON gives null.
        assertNull(Util.fromJson("{\"left\":", NativeXrViews.class));
    }

    @Test
    public void utilCopiesAssetsKeepingExistingFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The library ships no assets: the app's asset "controller.txt" comes from an asset package.
        File apk = temp.newFile("assets.apk");
        // Entries in an asset package live under the assets/ prefix, so the app sees this one as
        // controller.txt.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/controller.txt"));
        zip.write("profile: test\n".getBytes("UTF-8"));
        zip.close();
        // AssetManager.addAssetPath is called through reflection so that context.getAssets() can
        // see the zip's entries.
        ReflectUtils.invokeMethod(AssetManager.class.getName(), "addAssetPath", new Class<?>[]{String.class},
                context.getAssets(), new Object[]{apk.getPath()}, 1, getClass().getClassLoader());
        File folder = new File(temp.getRoot(), "assets");
        // The target folder does not exist yet; one missing level is created and the copy
        // succeeds.
        assertTrue(Util.copyAssetsTo(context, folder.getPath(), Collections.singletonList("controller.txt")));
        File copied = new File(folder, "controller.txt");
        assertEquals("profile: test\n", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));

        // Overwrite the copy so the next call shows whether an existing file is replaced.
        FileWriter writer = new FileWriter(copied);
        writer.write("kept");
        writer.close();
        // An existing target file is kept, and the call still reports success.
        assertTrue(Util.copyAssetsTo(context, folder.getPath(), Collections.singletonList("controller.txt")));
        assertEquals("kept", new String(Files.readAllBytes(copied.toPath()), "UTF-8"));

        // One missing asset makes the whole call return false, even though controller.txt exists.
        assertFalse(Util.copyAssetsTo(context, folder.getPath(), Arrays.asList("controller.txt", "missing.bin")));
        // A target whose parent folders are also missing fails, unlike the single missing level
        // above.
        assertFalse(Util.copyAssetsTo(context, new File(temp.getRoot(), "no/such/dir").getPath(),
                Collections.singletonList("controller.txt")));
    }
}
