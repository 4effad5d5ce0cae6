/**
 * Rows are worlds 0..4 and all times are in ms. Each pickupCounts row holds five stages of three
 * counts: world 0, stage 2 is 6 hearts, 3 bags and 2 letters.
 */
public final class LevelData
{
	// arcade: points to beat in stages 0..3 of each world (the board's rivals)
	public static int[][] scoreGoals =
	{
			{700, 1100, 1600, 2100},
			{800, 1200, 1700, 2200},
			{900, 1300, 1800, 2300},
			{1000, 1400, 1900, 2400},
			{1100, 1500, 2000, 2500}
	};

	// arcade pickups a stage (0..4): hearts, bags, letters
	public static int[][] pickupCounts =
	{
			{6, 2, 1, 6, 3, 1, 6, 3, 2, 7, 4, 2, 8, 4, 3},
			{6, 2, 1, 6, 3, 1, 6, 3, 2, 7, 4, 2, 8, 4, 3},
			{7, 2, 1, 7, 3, 1, 7, 3, 2, 8, 4, 2, 9, 4, 3},
			{7, 2, 1, 7, 3, 1, 7, 3, 2, 8, 4, 2, 9, 4, 3},
			{8, 2, 1, 8, 3, 1, 8, 3, 2, 9, 4, 2, 10, 4, 3}
	};

	// arcade energy (ms) at the start of each world's levels
	public static int[] maxEnergy = {45000, 45000, 50000, 50000, 55000};

	// other cars in the arcade
	public static int[] npcCounts = {2, 3, 3, 4, 4};

	// diamonds allowed among the level's first pickups
	public static int[] bonusLimits = {3, 3, 2, 2, 2};

	// challenges, stage 0..4 (4: the record run)
	public static int[] raceLaps = {2, 2, 3, 3, 4};
	/**
	 * These are indexed by challenge stage, like raceLaps. The record run is 4 laps against 3
	 * opponents in 99000 ms.
	 */
	public static int[] raceOpponents = {1, 2, 2, 3, 3};
	public static int[] raceTimes = {60000, 60000, 80000, 80000, 99000};

	/**
	 * The hold, collect, hit and dodge challenges have one entry a stage. The time limits in ms
	 * are in the *Times arrays.
	 */
	public static int[] holdNpcs = {2, 3, 3, 4, 4};
	public static int[] holdGoals = {8000, 10000, 12000, 15000, 18000};
	public static int[] holdTimes = {30000, 35000, 40000, 45000, 50000};

	public static int[] collectTimes = {40000, 45000, 50000, 55000, 60000};
	public static int[] collectGoals = {4, 5, 6, 7, 8};

	public static int[] hitTimes = {30000, 30000, 35000, 35000, 40000};
	public static int[] hitGoals = {4, 5, 6, 7, 8};

	public static int[] dodgeNpcs = {2, 2, 3, 3, 4};
	public static int[] dodgeGoals = {15000, 20000, 25000, 30000, 35000};
	public static int[] dodgeTimes = {30000, 35000, 40000, 45000, 50000};
}
