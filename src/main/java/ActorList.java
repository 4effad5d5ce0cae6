public final class ActorList
{
	private static final int CAPACITY = 16;
	private static final int RESTITUTION = 7 * 65536 / 10;

	// null-terminated; actors keeps the order of adding, drawActors is sorted by GameScreen
	public Actor[] actors = new Actor[CAPACITY + 1];
	public Actor[] activeActors = new Actor[CAPACITY + 1];
	public Actor[] drawActors = new Actor[CAPACITY + 1];

	private final GameScreen gameScreen;
	private int count;
	// bumps of one update, reported after all the moves
	private final Actor[] hitters = new Actor[CAPACITY];
	private final Actor[] others = new Actor[CAPACITY];
	private final int[] hitterImpacts = new int[CAPACITY];
	private final int[] otherImpacts = new int[CAPACITY];
	private int hitCount;

	public ActorList(GameScreen gameScreen)
	{
		this.gameScreen = gameScreen;
	}

	public void reset()
	{
		for (int i = 0; i <= CAPACITY; i++)
		{
			this.actors[i] = null;
			this.activeActors[i] = null;
			this.drawActors[i] = null;
		}
		this.count = 0;
	}

	public void add(Actor a)
	{
		this.actors[this.count] = a;
		this.activeActors[this.count] = a;
		this.drawActors[this.count] = a;
		this.count++;
	}

	public void remove(Actor a)
	{
		if (!drop(this.actors, a))
		{
			return;
		}
		drop(this.activeActors, a);
		drop(this.drawActors, a);
		this.count--;
	}

	private static boolean drop(Actor[] list, Actor a)
	{
		for (int i = 0; list[i] != null; i++)
		{
			if (list[i] == a)
			{
				System.arraycopy(list, i + 1, list, i, list.length - 1 - i);
				list[list.length - 1] = null;
				return true;
			}
		}
		return false;
	}

	public void update(int ms)
	{
		for (int i = 0; i < this.count; i++)
		{
			this.actors[i].step(ms);
		}
		this.hitCount = 0;
		for (int i = 0; i < this.count; i++)
		{
			Actor a = this.actors[i];
			for (int j = i + 1; j < this.count; j++)
			{
				Actor b = this.actors[j];
				int[] ba = a.box();
				int[] bb = b.box();
				int ox = Math.min(ba[2], bb[2]) - Math.max(ba[0], bb[0]);
				int oy = Math.min(ba[3], bb[3]) - Math.max(ba[1], bb[1]);
				if (ox > 0 && oy > 0)
				{
					// push apart along the axis of least overlap
					if (ox < oy)
					{
						long d = (long) (ox / 2 + 1) << 16;
						if (a.getX() < b.getX())
						{
							d = -d;
						}
						a.posX += d;
						b.posX -= d;
					}
					else
					{
						long d = (long) (oy / 2 + 1) << 16;
						if (a.getY() < b.getY())
						{
							d = -d;
						}
						a.posY += d;
						b.posY -= d;
					}
					bump(a, b);
				}
			}
		}
		for (int k = 0; k < this.hitCount; k++)
		{
			this.gameScreen.onActorHit(this.hitters[k], this.others[k], this.hitterImpacts[k], this.otherImpacts[k]);
			this.hitters[k] = null;
			this.others[k] = null;
		}
	}

	// exchange momentum along the line between the centres; note the bump
	private void bump(Actor a, Actor b)
	{
		int dx = b.getX() - a.getX();
		int dy = b.getY() - a.getY();
		int d = sqrt(dx * dx + dy * dy);
		int nx = d > 0 ? (dx << 16) / d : 65536;
		int ny = d > 0 ? (dy << 16) / d : 0;
		// speeds (16.16 units a ms) of a toward b and of b toward a
		int sa = Actor.fixedMul(a.velX, nx) + Actor.fixedMul(a.velY, ny);
		int sb = -(Actor.fixedMul(b.velX, nx) + Actor.fixedMul(b.velY, ny));
		int closing = sa + sb;
		int impactA = 0;
		int impactB = 0;
		if (closing > 0)
		{
			// each car takes the share of the closing speed the other drove in with
			impactB = impact(Math.min(Math.max(sa, 0), closing));
			impactA = impact(Math.min(Math.max(sb, 0), closing));
			int j = Actor.fixedMul(closing, 65536 + RESTITUTION);
			int ja = (int) ((long) j * b.weight / (a.weight + b.weight));
			a.velX -= Actor.fixedMul(ja, nx);
			a.velY -= Actor.fixedMul(ja, ny);
			b.velX += Actor.fixedMul(j - ja, nx);
			b.velY += Actor.fixedMul(j - ja, ny);
		}
		if (this.hitCount >= CAPACITY)
		{
			return;
		}
		// the player is the hitter whenever it takes part, else the car that drove in harder
		boolean aHits = a.kind == 0 || b.kind != 0 && sa >= sb;
		int k = this.hitCount++;
		this.hitters[k] = aHits ? a : b;
		this.others[k] = aHits ? b : a;
		this.hitterImpacts[k] = aHits ? impactA : impactB;
		this.otherImpacts[k] = aHits ? impactB : impactA;
	}

	// 0..100 from a speed in 16.16 units a ms: 2 units a ms and more is 100
	private static int impact(int speed)
	{
		return Math.min(100, speed * 50 >> 16);
	}

	private static int sqrt(int n)
	{
		int r = 0;
		for (int bit = 1 << 15; bit > 0; bit >>= 1)
		{
			if ((long) (r + bit) * (r + bit) <= n)
			{
				r += bit;
			}
		}
		return r;
	}
}
