import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelRulesTest
{
	@Test
	public void everyWorldsRoadNodesLieOnTheFloorLinkedBothWaysAndInRaceOrder() throws Exception
	{
		Phone phone = Phone.mainMenu().key(56).key(53).command(1).command(0).command(0).untilLevel(9, 20000);
		GameScreen level = phone.level();
		for(int w = 0; w < 5; w++)
		{
			level.enterLevel(w, 0);
			phone.untilLevel(9, 20000);
			int[][] nodes = level.spawnPoints; // x, y, then the node up, right, down, left (-1: none)
			for(int i = 0; i < nodes.length; i++)
			{
				int links = 0;
				for(int d = 0; d < 4; d++)
				{
					int k = nodes[i][2 + d];
					if(k != -1)
					{
						links++;
						// A link must be mutual: the node reached going in direction d points back
						// through the opposite direction, (d + 2) % 4, e.g. right (1) pairs with
						// left (3).
						assertEquals("world " + w + " node " + i, i, nodes[k][2 + (d + 2) % 4]);
					}
				}
				assertTrue(links > 0);

				// the race drives to the next node along a row or column of floor
				int[] next = nodes[(i + 1) % nodes.length];
				// The modulo takes the last node on to the first, so the race's loop is checked
				// closed.
				assertTrue(nodes[i][0] == next[0] || nodes[i][1] == next[1]);
				// tileData is row-major, mapCols wide; every tile on the straight run must have a
				// low byte below 15.
				for(int x = Math.min(nodes[i][0], next[0]); x <= Math.max(nodes[i][0], next[0]); x++)
					for(int y = Math.min(nodes[i][1], next[1]); y <= Math.max(nodes[i][1], next[1]); y++)
						assertTrue((level.tileData[y * level.mapCols + x] & 0xff) < 15);
			}
		}
	}
}
