/*
 * Robolectric tests that load the overlay package's resources and check them against the generated
 * R classes. They check that the overlay targets com.android.vending and carries no code, and that
 * every drawable and colour field resolves under its own name and type. They also check that
 * opaque background colours are dark, that the listed text colours reach a 4.5 contrast ratio on
 * two surfaces, and how disabled and half-transparent colours relate to their base. Each colour
 * test rebuilds the name-to-colour map through colors(), which checks each id through idNamed.
 */
package overlay.nexamgoogleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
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
			assertNotNull(field.getName(), resources.getDrawable(idNamed(field, "drawable"), null));
		}
	}

	/** The field's id, once the host names it by the field's own name and the given type. */
	private int idNamed(Field field, String type) throws Exception {
		// R fields are static, so the null receiver reads the id itself.
		int id = field.getInt(null);
		// A field whose id points at an entry with another name or type fails here, before its
		// value is resolved.
		assertEquals(field.getName(), resources.getResourceEntryName(id));
		assertEquals(type, resources.getResourceTypeName(id));
		return id;
	}

	/** Every colour of R.color, by name, as the host resolves it. */
	private Map<String, Integer> colors() throws Exception {
		// A TreeMap keeps the names sorted, so any failures are reported in a stable order.
		Map<String, Integer> colors = new TreeMap<>();
		for (Field field : R.color.class.getFields()) {
			colors.put(field.getName(), resources.getColor(idNamed(field, "color"), null));
		}
		return colors;
	}

	@Test
	public void everyColorResolvesUnderItsName() throws Exception {
		assertEquals(R.color.class.getFields().length, colors().size());
	}

	/** WCAG's relative luminance of the colour's red, green and blue. */
	private static double luminance(int color) {
		double sum = 0;
		double[] weights = {0.2126, 0.7152, 0.0722};
		for (int i = 0; i < 3; i++) {
			// Shifts of 16, 8 and 0 pick red, green and blue, and alpha is ignored. For example, a
			// channel of 0x80 gives c ≈ 0.502, which takes the power branch and comes to about
			// 0.216.
			double c = (color >> (16 - 8 * i) & 0xff) / 255.0;
			sum += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
		}
		return sum;
	}

	/** The text colour laid over an opaque background, channel by channel. */
	private static int composite(int text, int background) {
		// The unsigned shift gives an alpha of 0 to 255, and the result starts opaque. For
		// example, text 0x80ffffff over black mixes to 255·128/255 = 128 per channel, giving
		// 0xff808080.
		int alpha = text >>> 24, result = 0xff000000;
		for (int shift = 0; shift < 24; shift += 8) {
			int mixed = ((text >> shift & 0xff) * alpha + (background >> shift & 0xff) * (255 - alpha)) / 255;
			result |= mixed << shift;
		}
		return result;
	}

	@Test
	public void surfacesAreDarkAndTextOnThemIsReadable() throws Exception {
		Map<String, Integer> colors = colors();
		colors.forEach((name, color) -> {
			// Only fully opaque colours whose names end in _background or _bg, optionally followed
			// by _color, must have a luminance of at most 0.05.
			if (name.matches(".*_(background|bg)(_color)?") && color >>> 24 == 0xff) {
				assertTrue(name, luminance(color) <= 0.05);
			}
		});
		String[] texts = {"play_fg_primary", "play_fg_secondary", "play_primary_text_pressed",
				"primary_text_default_material_light", "primary_text_default_material_dark",
				"secondary_text_default_material_light", "secondary_text_default_material_dark"};
		for (String surface : new String[] {"play_main_background", "play_card_light_background"}) {
			int background = colors.get(surface);
			double dark = luminance(background);
			for (String text : texts) {
				double light = luminance(composite(colors.get(text), background));
				// This is the WCAG contrast ratio. For example, a background luminance of 0.0 and
				// a text luminance of 0.2 give 0.25/0.05 = 5.0, which passes.
				assertTrue(text + " on " + surface, (light + 0.05) / (dark + 0.05) >= 4.5);
			}
		}
	}

	@Test
	public void variantsFollowTheirBase() throws Exception {
		Map<String, Integer> colors = colors();
		colors.forEach((name, color) -> {
			// The suffix is checked only when the stripped name exists as a colour of its own.
			String baseName = name.replaceAll("_(disabled|half_transparent)$", "");
			Integer base = colors.get(baseName);
			if (!baseName.equals(name) && base != null) {
				assertEquals(name, base & 0xffffff, color & 0xffffff);
				// A disabled colour's alpha must be strictly below its base's alpha, and a
				// half-transparent colour's alpha must be exactly 0x80.
				assertTrue(name, name.endsWith("_disabled") ? color >>> 24 < base >>> 24 : color >>> 24 == 0x80);
			}
		});
	}
}
