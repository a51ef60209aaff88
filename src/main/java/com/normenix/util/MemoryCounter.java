/*
 * Reports JVM memory figures. A static initializer fixes a heap budget as the maximum heap divided
 * by the "heap.divisor" system property, which defaults to 10; a 1 GB maximum heap gives about 100
 * MB. If maxMemory throws, a fixed constant is divided instead.
 */
package com.normenix.util;

public class MemoryCounter {
	
	private static long heapMaxSize;
	
	static {
		int heapDivisor = SystemProperties
				.getPropertyAsInteger(
						"heap.divisor",
						10);
		try {
			heapMaxSize = Runtime.getRuntime().maxMemory() /
					heapDivisor;
		} catch (Throwable e) {
			heapMaxSize = (256000000L) / heapDivisor;
		}
	}
	
	public static long getHeapMaxSize() {
		return heapMaxSize;
	}
	
	/**
	 * Calls gc() before sampling, which can pause the caller. It returns {max, total, used} in
	 * bytes, with used computed as total minus free.
	 */
	public static long [] getMemory() {
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		return new long [] {
			runtime.maxMemory(),
			runtime.totalMemory(),
			runtime.totalMemory() - runtime.freeMemory()
		};
	}
	
	// XOR-decodes an obfuscated string literal
	private static String decrypt(String code) {
		char[] array = code.toCharArray(); 
		int i = 0;
		do {
			array[i] ^= (i%5==0?'}':
				i%5==1?'F':
					i%5==2?':':
						i%5==3?'m':
							'\u0011');
			i++;
		} while (i < array.length);
		return new String(array);
	}
}
