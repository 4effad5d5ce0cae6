/*
 * Checks Sprite timing: a 16-frame animation that does not loop stops on frame 15, and a looping
 * range wraps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteRulesTest
{
	@Test
	public void anAnimationThatDoesNotLoopFinishesOnItsLastFrameAndOneThatLoopsWraps() throws Exception
	{
		Phone.start();
		Sprite car = new Sprite(Sprite.loadFrames(0x4004e), false); // 16 frames, 100 ms each
		car.advance(1500);
		assertEquals(15, car.frame);
		assertFalse(car.isFinished());
		car.advance(250);
		assertEquals(15, car.frame);
		assertTrue(car.isFinished());

		car.setAnimation(2, 5, true);
		// Frames 2 to 5 at 100 ms take 400 ms a cycle, so 450 ms wraps back to frame 2.
		car.advance(450);
		assertEquals(2, car.frame);
		assertFalse(car.isFinished());
	}
}
