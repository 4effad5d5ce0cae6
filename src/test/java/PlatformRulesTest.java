/*
 * Checks two Platform helpers on a started Phone: format fills each {n} placeholder with argument
 * n, and the key mapping turns game actions into numeric keys.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlatformRulesTest
{
	@Test
	public void formatFillsEachPlaceholderWithItsArgument() throws Exception
	{
		Phone.start();
		assertEquals("Drive through 5 checkpoints in 30 seconds",
			Platform.format(Platform.getString(58), new String[] { "30", "5" }));
		// Placeholders may repeat and come in any order: {1} takes "5" twice and {0} takes "30",
		// so the index, not the position, picks the argument.
		assertEquals("5, 5 and 30", Platform.format("{1}, {1} and {0}", new String[] { "30", "5" }));
	}

	@Test
	public void gameActionKeysBecomeDigitKeysAndOtherKeysHaveNoDigit() throws Exception
	{
		Canvas phone = Phone.start().game;
		int[] actions = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
		int[] keys = { 50, 56, 52, 54, 53 };
		for(int i = 0; i < actions.length; i++)
		{
			assertEquals(keys[i], Platform.getNumKey(phone.getKeyCode(actions[i])));
			// getDigit is the key code less 48, the code of KEY_NUM0, so FIRE's 53 gives 5.
			assertEquals(keys[i] - 48, Platform.getDigit(phone.getKeyCode(actions[i])));
		}
		assertEquals(Canvas.KEY_NUM0, Platform.getNumKey(Canvas.KEY_NUM0));
		assertEquals(9, Platform.getDigit(Canvas.KEY_NUM9));
		// The star key is not a digit, so it gives -1.
		assertEquals(-1, Platform.getDigit(Canvas.KEY_STAR));
		assertEquals(-1, Platform.getDigit(-6)); // a soft key
	}
}
