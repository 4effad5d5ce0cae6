import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
		car.advance(450);
		assertEquals(2, car.frame);
		assertFalse(car.isFinished());
	}

	@Test
	public void aFramesBoxAndAnchorComeFromItsParts() throws Exception
	{
		Phone.start();
		Sprite car = new Sprite(Sprite.loadFrames(0x4004e), false); // four parts round the centre
		assertEquals(16, car.getFrameCount());
		assertEquals(26, car.getWidth());
		assertEquals(18, car.getHeight());
		for(int i = 0; i < car.getFrameCount(); i++)
		{
			car.setFrame(i);
			assertEquals(car.getWidth(), 2 * car.getAnchorX());
			assertEquals(car.getHeight(), 2 * car.getAnchorY());
		}

		Sprite gauge = new Sprite(Sprite.loadFrames(0x2000c), false); // one part, its top-left at (-60, -5)
		assertEquals(120, gauge.getWidth());
		assertEquals(60, gauge.getAnchorX());
		assertEquals(5, gauge.getAnchorY());

		short[][] arrows = Sprite.loadFrameSet(new int[] { 0x4002a, 0x40028 });
		Sprite both = new Sprite(arrows, true);
		assertEquals(4, both.getFrameCount());
		both.setFrame(3);
		assertSame(arrows[1], both.getData());
	}
}
