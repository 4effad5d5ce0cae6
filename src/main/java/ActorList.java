public final class ActorList
{
	private static final int CAPACITY = 16;
	// a touching pair counts as in contact until its boxes are this far apart (world units)
	private static final int MARGIN = 32;
	private static final double RESTITUTION = 0.7;

	// null-terminated; actors keeps the order of adding, drawActors is sorted by GameScreen
	public Actor[] actors = new Actor[CAPACITY + 1];
	public Actor[] activeActors = new Actor[CAPACITY + 1];
	public Actor[] drawActors = new Actor[CAPACITY + 1];

	private final GameScreen gameScreen;
	private int count;
	private int usedSlots;
	// bit s of touching[r]: the cars in slots r and s touch (r the earlier in actors)
	private final int[] touching = new int[CAPACITY];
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
		for (int i = 0; i < this.count; i++)
		{
			this.actors[i].slot = -1;
		}
		for (int i = 0; i <= CAPACITY; i++)
		{
			this.actors[i] = null;
			this.activeActors[i] = null;
			this.drawActors[i] = null;
		}
		for (int i = 0; i < CAPACITY; i++)
		{
			this.touching[i] = 0;
		}
		this.count = 0;
		this.usedSlots = 0;
	}

	public void add(Actor a)
	{
		this.actors[this.count] = a;
		this.activeActors[this.count] = a;
		this.drawActors[this.count] = a;
		this.count++;
		int s = 0;
		while ((this.usedSlots >> s & 1) != 0)
		{
			s++;
		}
		this.usedSlots |= 1 << s;
		a.slot = s;
		clearSlot(s);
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
		this.usedSlots &= ~(1 << a.slot);
		clearSlot(a.slot);
		a.slot = -1;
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

	private void clearSlot(int s)
	{
		this.touching[s] = 0;
		for (int i = 0; i < CAPACITY; i++)
		{
			this.touching[i] &= ~(1 << s);
		}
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
				int bit = 1 << b.slot;
				if (ox <= -MARGIN || oy <= -MARGIN)
				{
					this.touching[a.slot] &= ~bit;
				}
				else if (ox > 0 && oy > 0)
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
					boolean fresh = (this.touching[a.slot] & bit) == 0;
					this.touching[a.slot] |= bit;
					bump(a, b, fresh);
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

	// exchange momentum along the line between the centres; note the bump if it is a new contact
	private void bump(Actor a, Actor b, boolean fresh)
	{
		double dx = b.getX() - a.getX();
		double dy = b.getY() - a.getY();
		double d = Math.sqrt(dx * dx + dy * dy);
		double nx = d > 0 ? dx / d : 1;
		double ny = d > 0 ? dy / d : 0;
		// speeds (units a ms) of a toward b and of b toward a
		double sa = (a.velX * nx + a.velY * ny) / 65536;
		double sb = -(b.velX * nx + b.velY * ny) / 65536;
		double closing = sa + sb;
		int impactA = 0;
		int impactB = 0;
		if (closing > 0)
		{
			// each car takes the share of the closing speed the other drove in with
			double pa = Math.max(sa, 0);
			double pb = Math.max(sb, 0);
			impactB = impact(closing * pa / (pa + pb));
			impactA = impact(closing * pb / (pa + pb));
			double j = (1 + RESTITUTION) * closing * 65536 / (1.0 / a.weight + 1.0 / b.weight);
			a.velX -= (int) (j / a.weight * nx);
			a.velY -= (int) (j / a.weight * ny);
			b.velX += (int) (j / b.weight * nx);
			b.velY += (int) (j / b.weight * ny);
		}
		if (!fresh || this.hitCount >= CAPACITY)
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

	// 0..100 from a speed in units a ms: 2 units a ms and more is 100
	private static int impact(double speed)
	{
		return (int) Math.min(100, speed * 50);
	}
}
