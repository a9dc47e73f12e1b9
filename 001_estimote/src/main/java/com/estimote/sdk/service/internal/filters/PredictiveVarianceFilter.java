package com.estimote.sdk.service.internal.filters;

import java.util.concurrent.TimeUnit;

/**
 * Based on a Kalman filter, but takes into account a variable time between consecutive signal observations.
 */
public class PredictiveVarianceFilter implements SignalFilter {

	private static final double INITIAL_RSSI = -128;
	private final long timeToResetMs;
	private Long lastUpdateTime;

	// Here are the equations and values for the filter. All the other code is just tedious matrix math.
	//  x_i = F * x_i-1   +   w
	// z_i =  H * x_i    +   v
	private double[][] x = new double[2][1]; // RSSI and RSSI/sec state
	private double[][] P = new double[2][2]; // error covariance matrix
	private double[][] F = new double[2][2];  // model transition matrix
	private double[][] H = new double[1][2];  // measurement matrix
	private double[][] Q = new double[2][2];  // model noise covariance
	private double[][] R = new double[1][1];  // measurement noise covariance
	private double[][] I = new double[2][2];  // identity matrix
	private double filteredRssi;

	private static final double RSSI_MODEL_NOISE = 2;
	private static final double RSSI_MEASUREMENT_NOISE_VARIANCE = 9 * 9;
	private static final double INITIAL_VARIANCE = 10000 * 10000;
	private static final double RSSI_VELOCITY_MODEL_NOISE = 2;
	private static final double TIME_SCALE = 0.2;

	public PredictiveVarianceFilter(long timeToResetMs) {
		this.timeToResetMs = timeToResetMs;

		// Initial state values
		x[0][0] = INITIAL_RSSI;
		x[1][0] = 0;

		// Starting RSSI value
		filteredRssi = x[0][0];

		// Initial variance values
		P[0][0] = INITIAL_VARIANCE;
		P[1][0] = 0;
		P[0][1] = 0;
		P[1][1] = INITIAL_VARIANCE;

		// Model assumes a linear velocity
		// Applies time and velocity to current state to predict next state.
		F[0][0] = 1; // Model rssi with initial state value.
		F[1][0] = 0;
		F[0][1] = 0; // Model RSSI/sec with intital state value.
		F[1][1] = 1;

		// Filter assumes that what we measured is a representation of the state.
		H[0][0] = 1;    // rssi
		H[0][1] = 0;    // rateOfChange

		// The variance of the model's RSSI and RSSI velocity
		Q[0][0] = RSSI_MODEL_NOISE;
		Q[1][0] = 0;
		Q[0][1] = 0;
		Q[1][1] = RSSI_VELOCITY_MODEL_NOISE;

		// The variance in our measurements
		R[0][0] = RSSI_MEASUREMENT_NOISE_VARIANCE;

		// Identity matrix
		I[0][0] = 1;
		I[1][1] = 1;
		I[0][1] = 0;
		I[1][0] = 0;
	}

	/**
	 * @param rssi      Original reading.
	 * @param timestamp Time of original reading.
	 * @return Filtered RSSI value for provided rssi at provided time.
	 */
	@Override
	public int filter(int rssi, long timestamp) {

		// Update the prediction matrix!
		if (lastUpdateTime != null) {

			// If it has been too long time since last time we got an update, reset to default values.
			if (timestamp - lastUpdateTime > timeToResetMs) {

				// Initial state values
				x[0][0] = INITIAL_RSSI;
				x[1][0] = 0;

				// Initial variance values
				P[0][0] = INITIAL_VARIANCE;
				P[1][0] = 0;
				P[0][1] = 0;
				P[1][1] = INITIAL_VARIANCE;
			}

			// Predicted value: Set rate of change. (velocity)
			double dt = (timestamp - lastUpdateTime) / (double) TimeUnit.SECONDS.toMillis(1);
			F[0][1] = dt;

			// Model noise grows with the time elapsed since the last update.
			Q[0][0] = dt / TIME_SCALE * RSSI_MODEL_NOISE;
			Q[1][1] = dt / TIME_SCALE * RSSI_VELOCITY_MODEL_NOISE;

			// Apply the state matrix
			x = MathUtils.mul(F, x);

			// Adjusting the error covariance matrix based on how much the model adds to uncertainty
			P = MathUtils.add(MathUtils.mul(MathUtils.mul(F, P), MathUtils.transpose(F)), Q);

			// Keep the error covariance matrix symmetric by averaging the off-diagonal entries.
			P[1][0] = (P[1][0] + P[0][1]) / 2;
			// Both off-diagonal entries must end up equal so later products keep P symmetric.
			P[0][1] = P[1][0];
		}

		// This is set only after the prediction step, so the first call has no previous time and
		// goes straight to the measurement update.
		lastUpdateTime = timestamp;

		// Measurement residual: measured RSSI minus predicted RSSI.
		double z[][] = new double[1][1];
		// On a first or reset call the prediction is -128 and the variance is 1e8, so the gain is
		// about 1e8 / (1e8 + 81), nearly 1, and the output takes almost the raw reading.
		z[0][0] = rssi - MathUtils.mul(H, x)[0][0];

		// Covariance of the innovation
		double S[][] = MathUtils.add(MathUtils.mul(MathUtils.mul(H, P), MathUtils.transpose(H)), R);

		// Kalman gain
		double[][] K = MathUtils.mul(MathUtils.mul(P, MathUtils.transpose(H)), MathUtils.inverse(S));

		// Adjusted prediction
		x = MathUtils.add(x, MathUtils.mul(K, z));

		// Adjust the error covariance matrix based on the uncertainty of our measurements
		P = MathUtils.mul(MathUtils.sub(I, MathUtils.mul(K, H)), P);

		filteredRssi = x[0][0];

		// The cast truncates toward zero, so -70.6 becomes -70.
		return (int) filteredRssi;
	}
}
