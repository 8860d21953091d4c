package overlay.nexamgoogleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Loads the APK that aapt made, as the Android host does, and checks it against R.java. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OverlayTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Resources resources = context.getResources();

	@Test
	public void packageOverlaysTargetWithoutCodeAndHoldsEveryDrawable() throws Exception {
		PackageInfo info = context.getPackageManager().getPackageInfo("overlay.nexamgoogleplay", 0);
		assertEquals("com.android.vending", info.overlayTarget);
		assertEquals(0, info.applicationInfo.flags & ApplicationInfo.FLAG_HAS_CODE);
		for (Field field : R.drawable.class.getFields()) {
			int id = field.getInt(null);
			assertEquals(field.getName(), resources.getResourceEntryName(id));
			assertEquals("drawable", resources.getResourceTypeName(id));
			assertNotNull(field.getName(), resources.getDrawable(id, null));
		}
	}
}
