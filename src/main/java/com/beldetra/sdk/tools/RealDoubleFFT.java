package com.beldetra.sdk.tools;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * 实数序列的快速傅里叶正变换（原地），输出为 FFTPACK 的顺序：
 * r0，然后依次为每个频点的实部和虚部，最后是 n/2 频点的实部（n 为偶数）。
 */
public class RealDoubleFFT {
	private int n;
	private DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		this.n = n;
		fft = new DoubleFFT_1D(n);
	}

	public void ft(double[] x) {
		fft.realForward(x);
		// JTransforms 把 n/2 频点的实部放在 x[1]，其余各频点的实部和虚部从 x[2] 开始
		double nyquist = x[1];
		System.arraycopy(x, 2, x, 1, n - 2);
		x[n - 1] = nyquist;
	}
}
