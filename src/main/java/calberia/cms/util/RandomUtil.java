/*
 * Returns a random int from 0 to 999999, seeded with seed XOR System.nanoTime().
 */
package calberia.cms.util;

import java.util.Random;

public class RandomUtil {

	/** 文档 Random 字段的随机数. */
	public static int getRandom(long seed) {
		return new Random(seed ^ System.nanoTime()).nextInt(1000000);
	}
}
