/**
 * A car's motion state: position kept as 16.16 fixed-point longs, and the angle as a 24-bit fixed
 * value whose top byte counts 256ths of a turn. step counts timers down, turns by turnRate, pulls
 * the velocity toward the facing at speed and moves; ActorList calls step for every car before
 * using box for its overlap checks.
 */
public final class Actor
{
	public int kind;
	public int mode = GameScreen.MODE_ARCADE;
	public int checkpoint;
	public int lastNode;
	public int nextNode;
	public int heading;
	public int aiTimer;
	public int detourLine = -1;
	public int detourDir = -1;
	public int detourToggle;
	public boolean visible = true;
	public int velX;
	public int velY;
	public int speed = 1677721;
	public int stunTime;
	public int hitTime;
	public int targetX;
	public int targetY;
	public int frameBase;

	// position in 16.16 world units, angle in 16.16 256ths of a turn
	long posX;
	long posY;
	private int angle;
	private int turnRate;
	int weight;
	private int[][][] shapes;
	private final int[] bounds = new int[4];

	private Actor()
	{
	}

	public static Actor create(int kind, int variant, int weight, int[][][] shapes)
	{
		Actor actor = new Actor();
		actor.kind = kind;
		actor.weight = weight;
		actor.shapes = shapes;
		return actor;
	}

	public static int fixedMul(int a, int b)
	{
		// Multiplies in long so the product cannot overflow before the 16 fraction bits drop:
		// fixedMul(0x18000, 0x20000), 1.5 times 2, gives 0x30000.
		return (int) ((long) a * b >> 16);
	}

	public int getX()
	{
		return (int) (this.posX >> 16);
	}

	public int getY()
	{
		return (int) (this.posY >> 16);
	}

	public void setPosition(int x, int y)
	{
		// keep the fraction while the whole unit stays the same
		if (x != getX())
		{
			this.posX = (long) x << 16;
		}
		if (y != getY())
		{
			this.posY = (long) y << 16;
		}
	}

	public int getAngle()
	{
		return this.angle >> 16 & 0xff;
	}

	public void setAngle(int a)
	{
		this.angle = (a & 0xff) << 16;
		// Adding 0x80000, half a sixteenth of a turn, before taking the top four bits rounds to
		// the nearest of 16 frames: angle 200 gives 208 >> 4 = 13, and 250 gives 16, which & 15
		// wraps to 0.
		this.frameBase = (this.angle + 0x80000 >> 20) & 15;
	}

	public void setTurnRate(int r)
	{
		this.turnRate = r;
	}

	public void setTarget(int x, int y)
	{
		this.targetX = x;
		this.targetY = y;
	}

	public void syncHeading()
	{
		int a = getAngle();
		this.velX = fixedMul(GameScreen.sin(a + 64), this.speed >> 4);
		this.velY = fixedMul(GameScreen.sin(a), this.speed >> 4);
	}

	public int[][] getCorners()
	{
		return this.shapes[this.frameBase];
	}

	// bounce off a wall whose face points at wallAngle
	public void deflect(int wallAngle)
	{
		int nx = GameScreen.sin(wallAngle + 64);
		int ny = GameScreen.sin(wallAngle);
		int vn = fixedMul(this.velX, nx) + fixedMul(this.velY, ny);
		if (vn < 0)
		{
			// Only when moving into the wall (vn < 0): vn becomes 1.5 times the inward part, so
			// subtracting it along the normal turns that part outward at half its size if the
			// normal has unit length; then an eighth of the velocity is lost.
			vn += vn >> 1;
			this.velX -= fixedMul(vn, nx);
			this.velY -= fixedMul(vn, ny);
			this.velX -= this.velX >> 3;
			this.velY -= this.velY >> 3;
		}
	}

	// {minX, minY, maxX, maxY} of the shape in world units
	int[] box()
	{
		int[][] c = getCorners();
		int[] b = this.bounds;
		b[0] = b[1] = Integer.MAX_VALUE;
		b[2] = b[3] = Integer.MIN_VALUE;
		for (int i = 0; i < c.length; i++)
		{
			b[0] = Math.min(b[0], c[i][0]);
			b[1] = Math.min(b[1], c[i][1]);
			b[2] = Math.max(b[2], c[i][0]);
			b[3] = Math.max(b[3], c[i][1]);
		}
		b[0] += getX();
		b[1] += getY();
		b[2] += getX();
		b[3] += getY();
		return b;
	}

	public boolean intersects(int x, int y, int w, int h)
	{
		int[] b = box();
		return b[0] < x + w && b[2] > x && b[1] < y + h && b[3] > y;
	}

	public int compareDepth(Actor other)
	{
		return getY() - other.getY();
	}

	// turn, grip toward the facing at speed, move, count timers down
	void step(int ms)
	{
		this.stunTime = Math.max(0, this.stunTime - ms);
		this.hitTime = Math.max(0, this.hitTime - ms);
		if (ms > 100)
		{
			ms = 100;
		}
		this.angle = this.angle + this.turnRate * ms & 0xffffff;
		this.frameBase = (this.angle + 0x80000 >> 20) & 15;
		int a = getAngle();
		// The share of the gap to the wanted velocity closed this step: 20 ms gives 8740, about
		// 13%, and the 100 ms cap gives 43700, about two thirds.
		int grip = Math.min(65536, ms * 437);
		this.velX += fixedMul(fixedMul(GameScreen.sin(a + 64), this.speed >> 4) - this.velX, grip);
		this.velY += fixedMul(fixedMul(GameScreen.sin(a), this.speed >> 4) - this.velY, grip);
		this.posX += (long) this.velX * ms;
		this.posY += (long) this.velY * ms;
	}
}
