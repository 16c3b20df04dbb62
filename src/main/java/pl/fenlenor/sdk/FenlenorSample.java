/*
 * A mutable holder for one sensor reading: a timestamp, processed acceleration, angular velocity,
 * quaternion, roll/pitch/yaw and magnetometer values, their raw counterparts, an integer step
 * marker score, and three further groups of values suffixed F0, F1 and F2. Nearly every setter
 * returns this, so a sample can be built in one chained expression. PARAMS, getParam and setParam
 * give access by name to the F0, F1, F2 and F2Increase values, so callers can loop over fields
 * without naming each getter. calcIncreases derives the F2Increase values from this sample's F2
 * values and those of a previous sample, so both samples' F2 values must be set before it is
 * called. copy produces an independent duplicate of every field.
 */
package pl.fenlenor.sdk;

public class FenlenorSample {
	/**
	 * Names accepted by getParam and setParam; each of the 35 entries matches exactly one case in
	 * both switches, so looping over PARAMS and calling getParam reads every name-addressable
	 * value. Yaw has F0, F1 and F2 entries but no Increase entry, because the class has no
	 * yawF2Increase field. The array is public, static and not final, so any code can replace or
	 * edit its entries.
	 */
	public static String[] PARAMS = {
			"AccXF0",
			"AccXF1",
			"AccXF2",
			"AccXF2Increase",
			"AccYF0",
			"AccYF1",
			"AccYF2",
			"AccYF2Increase",
			"AccZF0",
			"AccZF1",
			"AccZF2",
			"AccZF2Increase",
			"AvXF0",
			"AvXF1",
			"AvXF2",
			"AvXF2Increase",
			"AvYF0",
			"AvYF1",
			"AvYF2",
			"AvYF2Increase",
			"AvZF0",
			"AvZF1",
			"AvZF2",
			"AvZF2Increase",
			"RollF0",
			"RollF1",
			"RollF2",
			"RollF2Increase",
			"PitchF0",
			"PitchF1",
			"PitchF2",
			"PitchF2Increase",
			"YawF0",
			"YawF1",
			"YawF2",
	};
	
	/**
	 * Starts at 0 and stays there unless setTimestamp is called.
	 */
	private double timestamp = 0;
	
	/**
	 * Processed values written by setAcc, setAv, setQ, setRPY and setMagn; toString prints these
	 * but not the raw or suffixed groups.
	 */
	private double accX;
	private double accY;
	private double accZ;
	private double avX;
	private double avY;
	private double avZ;
	private double qW;
	private double qX;
	private double qY;
	private double qZ;
	private double roll;
	private double pitch;
	private double yaw;
	private double magnX;
	private double magnY;
	private double magnZ;
	/**
	 * Raw readings written only in triples by setRawAcc, setRawAv and setRawMagn.
	 */
	private double rawAccX;
	private double rawAccY;
	private double rawAccZ;
	private double rawAvX;
	private double rawAvY;
	private double rawAvZ;
	private double rawMagnX;
	private double rawMagnY;
	private double rawMagnZ;
	
	/**
	 * The F0, F1 and F2 groups below are set by the suffixed setters or by setParam, and are read
	 * back by the suffixed getters or getParam.
	 */
	private double rollF0;
	private double pitchF0;
	private double yawF0;
	private double accXF0;
	private double accYF0;
	private double accZF0;
	private double avXF0;
	private double avYF0;
	private double avZF0;
	private double magnXF0;
	private double magnYF0;
	private double magnZF0;
	
	private double rollF1;
	private double pitchF1;
	private double yawF1;
	private double accXF1;
	private double accYF1;
	private double accZF1;
	private double avXF1;
	private double avYF1;
	private double avZF1;
	private double magnXF1;
	private double magnYF1;
	private double magnZF1;
	
	private double rollF2;
	private double pitchF2;
	private double yawF2;
	/**
	 * Per-step increments of the F2 values, written by calcIncreases or by the Increase setters;
	 * until then they keep the default 0.
	 */
	private double rollF2Increase;
	private double pitchF2Increase;
	private double accXF2;
	private double accXF2Increase;
	private double accYF2;
	private double accYF2Increase;
	private double accZF2;
	private double accZF2Increase;
	private double avXF2;
	private double avXF2Increase;
	private double avYF2;
	private double avYF2Increase;
	private double avZF2;
	private double avZF2Increase;
	private double magnXF2;
	private double magnYF2;
	private double magnZF2;
	
	/**
	 * Carried through copy and printed in toString; nothing in this class computes it.
	 */
	private int stepMarkerScore = 0;
	
	public FenlenorSample() {
		
	}
	
	/**
	 * Returns this so construction can chain, e.g. new FenlenorSample().setTimestamp(t).setAcc(x,
	 * y, z).setRPY(r, p, y).
	 */
	public FenlenorSample setTimestamp(double timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	
	/**
	 * Looks the name up in a string switch. An unknown name falls through and yields 0, which
	 * cannot be told apart from a stored 0. A null name throws NullPointerException, as any switch
	 * on a null String does. Matching is case-sensitive, so "accxf0" returns 0.
	 */
	public double getParam(String param) {
		switch(param) {
		case "AccXF0" : return accXF0;
		case "AccXF1" : return accXF1;
		case "AccXF2" : return accXF2;
		case "AccXF2Increase" : return accXF2Increase;
		case "AccYF0" : return accYF0;
		case "AccYF1" : return accYF1;
		case "AccYF2" : return accYF2;
		case "AccYF2Increase" : return accYF2Increase;
		case "AccZF0" : return accZF0;
		case "AccZF1" : return accZF1;
		case "AccZF2" : return accZF2;
		case "AccZF2Increase" : return accZF2Increase;
		case "AvXF0" : return avXF0;
		case "AvXF1" : return avXF1;
		case "AvXF2" : return avXF2;
		case "AvXF2Increase" : return avXF2Increase;
		case "AvYF0" : return avYF0;
		case "AvYF1" : return avYF1;
		case "AvYF2" : return avYF2;
		case "AvYF2Increase" : return avYF2Increase;
		case "AvZF0" : return avZF0;
		case "AvZF1" : return avZF1;
		case "AvZF2" : return avZF2;
		case "AvZF2Increase" : return avZF2Increase;
		case "RollF0" : return rollF0;
		case "RollF1" : return rollF1;
		case "RollF2" : return rollF2;
		case "RollF2Increase" : return rollF2Increase;
		case "PitchF0" : return pitchF0;
		case "PitchF1" : return pitchF1;
		case "PitchF2" : return pitchF2;
		case "PitchF2Increase" : return pitchF2Increase;
		case "YawF0" : return yawF0;
		case "YawF1" : return yawF1;
		case "YawF2" : return yawF2;
		}
		// Reached only when no case matched.
		return 0;
	}
	
	/**
	 * Mirror of getParam over the same 35 names. An unknown name is ignored silently and the
	 * sample comes back unchanged. A null name throws NullPointerException.
	 */
	public FenlenorSample setParam(String param, double value) {
		switch(param) {
		case "AccXF0" : accXF0 = value; break;
		case "AccXF1" : accXF1 = value; break;
		case "AccXF2" : accXF2 = value; break;
		case "AccXF2Increase" : accXF2Increase = value; break;
		case "AccYF0" : accYF0 = value; break;
		case "AccYF1" : accYF1 = value; break;
		case "AccYF2" : accYF2 = value; break;
		case "AccYF2Increase" : accYF2Increase = value; break;
		case "AccZF0" : accZF0 = value; break;
		case "AccZF1" : accZF1 = value; break;
		case "AccZF2" : accZF2 = value; break;
		case "AccZF2Increase" : accZF2Increase = value; break;
		case "AvXF0" : avXF0 = value; break;
		case "AvXF1" : avXF1 = value; break;
		case "AvXF2" : avXF2 = value; break;
		case "AvXF2Increase" : avXF2Increase = value; break;
		case "AvYF0" : avYF0 = value; break;
		case "AvYF1" : avYF1 = value; break;
		case "AvYF2" : avYF2 = value; break;
		case "AvYF2Increase" : avYF2Increase = value; break;
		case "AvZF0" : avZF0 = value; break;
		case "AvZF1" : avZF1 = value; break;
		case "AvZF2" : avZF2 = value; break;
		case "AvZF2Increase" : avZF2Increase = value; break;
		case "RollF0" : rollF0 = value; break;
		case "RollF1" : rollF1 = value; break;
		case "RollF2" : rollF2 = value; break;
		case "RollF2Increase" : rollF2Increase = value; break;
		case "PitchF0" : pitchF0 = value; break;
		case "PitchF1" : pitchF1 = value; break;
		case "PitchF2" : pitchF2 = value; break;
		case "PitchF2Increase" : pitchF2Increase = value; break;
		case "YawF0" : yawF0 = value; break;
		case "YawF1" : yawF1 = value; break;
		case "YawF2" : yawF2 = value; break;
		}
		return this;
	}
	
	/**
	 * Splits the change in each F2 value since the previous sample into interpolatePoints equal
	 * steps. Example: accXF2 = 1.0, previous.accXF2 = 0.4 and interpolatePoints = 3 give
	 * accXF2Increase = (1.0 - 0.4) / 3 = 0.2. The int is widened to double, so interpolatePoints =
	 * 0 yields Infinity, or NaN when the difference is also 0, rather than an exception. Only acc,
	 * av, roll and pitch get increments. Values set earlier through the Increase setters are
	 * overwritten.
	 */
	public FenlenorSample calcIncreases(FenlenorSample previous, int interpolatePoints) {
		// With no previous sample, such as the first in a stream, nothing is computed and the
		// increase fields keep whatever they held before, 0 on a fresh sample.
		if(previous == null) {
			return this;
		}
		accXF2Increase = (accXF2 - previous.getAccXF2()) / interpolatePoints;
		accYF2Increase = (accYF2 - previous.getAccYF2()) / interpolatePoints;
		accZF2Increase = (accZF2 - previous.getAccZF2()) / interpolatePoints;
		avXF2Increase = (avXF2 - previous.getAvXF2()) / interpolatePoints;
		avYF2Increase = (avYF2 - previous.getAvYF2()) / interpolatePoints;
		avZF2Increase = (avZF2 - previous.getAvZF2()) / interpolatePoints;
		rollF2Increase = (rollF2 - previous.getRollF2()) / interpolatePoints;
		pitchF2Increase = (pitchF2 - previous.getPitchF2()) / interpolatePoints;
		return this;
	}
	
	/**
	 * Sets all three F0 acceleration axes at once; same effect as calling setAccXF0, setAccYF0 and
	 * setAccZF0 in turn.
	 */
	public FenlenorSample setAccF0(double x, double y, double z) {
		accXF0 = x;
		accYF0 = y;
		accZF0 = z;
		return this;
	}
	
	public FenlenorSample setAvF0(double x, double y, double z) {
		avXF0 = x;
		avYF0 = y;
		avZF0 = z;
		return this;
	}
	
	public FenlenorSample setAvXF0(double x) {
		avXF0 = x;
		return this;
	}
	
	public FenlenorSample setAvYF0(double y) {
		avYF0 = y;
		return this;
	}
	
	public FenlenorSample setAvZF0(double z) {
		avZF0 = z;
		return this;
	}
	
	public FenlenorSample setYawF0(double yaw) {
		yawF0 = yaw;
		return this;
	}
	
	public FenlenorSample setAccXF0(double x) {
		accXF0 = x;
		return this;
	}
	
	public FenlenorSample setAccYF0(double y) {
		accYF0 = y;
		return this;
	}
	
	public FenlenorSample setAccZF0(double z) {
		accZF0 = z;
		return this;
	}
	
	/**
	 * Arguments go in roll, pitch, yaw order.
	 */
	public FenlenorSample setRPYF0(double r, double p, double y) {
		rollF0 = r;
		pitchF0 = p;
		yawF0 = y;
		return this;
	}
	
	public FenlenorSample setRollF0(double roll) {
		rollF0 = roll;
		return this;
	}
	
	public FenlenorSample setPitchF0(double pitch) {
		pitchF0 = pitch;
		return this;
	}
	
	public FenlenorSample setAccXF1(double x) {
		accXF1 = x;
		return this;
	}
	
	public FenlenorSample setAccYF1(double y) {
		accYF1 = y;
		return this;
	}
	
	public FenlenorSample setAccZF1(double z) {
		accZF1 = z;
		return this;
	}
	
	/**
	 * Three-axis form of the single-axis F1 acceleration setters above.
	 */
	public FenlenorSample setAccF1(double x, double y, double z) {
		accXF1 = x;
		accYF1 = y;
		accZF1 = z;
		return this;
	}
	
	public FenlenorSample setAvXF1(double x) {
		avXF1 = x;
		return this;
	}
	
	public FenlenorSample setAvYF1(double y) {
		avYF1 = y;
		return this;
	}
	
	public FenlenorSample setAvZF1(double z) {
		avZF1 = z;
		return this;
	}
	
	public FenlenorSample setAvF1(double x, double y, double z) {
		avXF1 = x;
		avYF1 = y;
		avZF1 = z;
		return this;
	}
	
	/**
	 * Roll, pitch, yaw order, as in setRPYF0.
	 */
	public FenlenorSample setRPYF1(double r, double p, double y) {
		rollF1 = r;
		pitchF1 = p;
		yawF1 = y;
		return this;
	}
	
	public FenlenorSample setRollF1(double roll) {
		rollF1 = roll;
		return this;
	}
	
	public FenlenorSample setPitchF1(double pitch) {
		pitchF1 = pitch;
		return this;
	}
	
	public FenlenorSample setYawF1(double yaw) {
		yawF1 = yaw;
		return this;
	}
	
	public FenlenorSample setAccXF2(double x) {
		accXF2 = x;
		return this;
	}
	
	public FenlenorSample setAccYF2(double y) {
		accYF2 = y;
		return this;
	}
	
	public FenlenorSample setAccZF2(double z) {
		accZF2 = z;
		return this;
	}
	
	/**
	 * F2 values set here feed calcIncreases on this sample, and on the next sample when it passes
	 * this one as previous.
	 */
	public FenlenorSample setAccF2(double x, double y, double z) {
		accXF2 = x;
		accYF2 = y;
		accZF2 = z;
		return this;
	}
	
	public FenlenorSample setAvXF2(double x) {
		avXF2 = x;
		return this;
	}
	
	public FenlenorSample setAvYF2(double y) {
		avYF2 = y;
		return this;
	}
	
	public FenlenorSample setAvZF2(double z) {
		avZF2 = z;
		return this;
	}
	
	public FenlenorSample setAvF2(double x, double y, double z) {
		avXF2 = x;
		avYF2 = y;
		avZF2 = z;
		return this;
	}
	
	/**
	 * Yaw set here has no increment counterpart; calcIncreases leaves it alone.
	 */
	public FenlenorSample setRPYF2(double r, double p, double y) {
		rollF2 = r;
		pitchF2 = p;
		yawF2 = y;
		return this;
	}
	
	public FenlenorSample setRollF2(double roll) {
		rollF2 = roll;
		return this;
	}
	
	public FenlenorSample setPitchF2(double pitch) {
		this.pitchF2 = pitch;
		return this;
	}
	
	public FenlenorSample setYawF2(double yaw) {
		this.yawF2 = yaw;
		return this;
	}
	
	/**
	 * Direct overrides for the values calcIncreases computes. A later calcIncreases call with a
	 * non-null previous replaces them again.
	 */
	public FenlenorSample setAccXF2Increase(double p) {
		this.accXF2Increase = p;
		return this;
	}
	
	public FenlenorSample setAccYF2Increase(double p) {
		this.accYF2Increase = p;
		return this;
	}
	
	public FenlenorSample setAccZF2Increase(double p) {
		this.accZF2Increase = p;
		return this;
	}
	
	public FenlenorSample setAvXF2Increase(double p) {
		this.avXF2Increase = p;
		return this;
	}
	
	public FenlenorSample setAvYF2Increase(double p) {
		this.avYF2Increase = p;
		return this;
	}
	
	public FenlenorSample setAvZF2Increase(double p) {
		this.avZF2Increase = p;
		return this;
	}
	
	public FenlenorSample setRollF2Increase(double p) {
		this.rollF2Increase = p;
		return this;
	}
	
	public FenlenorSample setPitchF2Increase(double p) {
		this.pitchF2Increase = p;
		return this;
	}
	
	/**
	 * Raw readings are independent of the processed values; setting one group does not touch the
	 * other.
	 */
	public FenlenorSample setRawAcc(double x, double y, double z) {
		rawAccX = x;
		rawAccY = y;
		rawAccZ = z;
		return this;
	}
	
	public FenlenorSample setRawAv(double x, double y, double z) {
		rawAvX = x;
		rawAvY = y;
		rawAvZ = z;
		return this;
	}
	
	public FenlenorSample setRawMagn(double x, double y, double z) {
		rawMagnX = x;
		rawMagnY = y;
		rawMagnZ = z;
		return this;
	}
	
	public FenlenorSample setAcc(double x, double y, double z) {
		accX = x;
		accY = y;
		accZ = z;
		return this;
	}
	
	public FenlenorSample setAv(double x, double y, double z) {
		avX = x;
		avY = y;
		avZ = z;
		return this;
	}
	
	/**
	 * Takes w first, though the field order and the getters name w last; callers must pass w, x,
	 * y, z in that order.
	 */
	public FenlenorSample setQ(double w, double x, double y, double z) {
		qX = x;
		qY = y;
		qZ = z;
		qW = w;
		return this;
	}
	
	/**
	 * Sets the processed orientation angles, separate from the F0, F1 and F2 roll, pitch and yaw
	 * values.
	 */
	public FenlenorSample setRPY(double r, double p, double y) {
		roll = r;
		pitch = p;
		yaw = y;
		return this;
	}
	
	public FenlenorSample setMagn(double x, double y, double z) {
		magnX = x;
		magnY = y;
		magnZ = z;
		return this;
	}
	
	/**
	 * Stores the score as given, with no range check.
	 */
	public FenlenorSample setStepMarkerScore(int score) {
		stepMarkerScore = score;
		return this;
	}
	
	/**
	 * 0 unless setTimestamp was called.
	 */
	public double getTimestamp() {
		return timestamp;
	}
	
	public double getAccX() {
		return accX;
	}

	public double getAccY() {
		return accY;
	}

	public double getAccZ() {
		return accZ;
	}

	public double getAvX() {
		return avX;
	}

	public double getAvY() {
		return avY;
	}

	public double getAvZ() {
		return avZ;
	}
	
	/**
	 * Quaternion components as stored by setQ; nothing here checks or enforces unit length.
	 */
	public double getQx() {
		return qX;
	}
	
	public double getQy() {
		return qY;
	}
	
	public double getQz() {
		return qZ;
	}
	
	public double getQw() {
		return qW;
	}
	
	public double getRoll() {
		return roll;
	}
	
	public double getPitch() {
		return pitch;
	}
	
	public double getYaw() {
		return yaw;
	}
	
	public double getMagnX() {
		return magnX;
	}

	public double getMagnY() {
		return magnY;
	}

	public double getMagnZ() {
		return magnZ;
	}
	
	/**
	 * Raw getters return what the raw triple setters stored, or 0 if they were never called.
	 */
	public double getRawAccX() {
		return rawAccX;
	}
	
	public double getRawAccY() {
		return rawAccY;
	}
	
	public double getRawAccZ() {
		return rawAccZ;
	}
	
	public double getRawAvX() {
		return rawAvX;
	}
	
	public double getRawAvY() {
		return rawAvY;
	}
	
	public double getRawAvZ() {
		return rawAvZ;
	}
	
	public double getRawMagnX() {
		return rawMagnX;
	}
	
	public double getRawMagnY() {
		return rawMagnY;
	}
	
	public double getRawMagnZ() {
		return rawMagnZ;
	}
	
	/**
	 * Suffixed getters return the same values getParam returns for the matching PARAMS name.
	 */
	public double getAccXF0() {
		return accXF0;
	}

	public double getAccYF0() {
		return accYF0;
	}

	public double getAccZF0() {
		return accZF0;
	}

	public double getAvXF0() {
		return avXF0;
	}

	public double getAvYF0() {
		return avYF0;
	}

	public double getAvZF0() {
		return avZF0;
	}

	public double getRollF0() {
		return rollF0;
	}

	public double getPitchF0() {
		return pitchF0;
	}

	public double getYawF0() {
		return yawF0;
	}

	public double getAccXF1() {
		return accXF1;
	}

	public double getAccYF1() {
		return accYF1;
	}

	public double getAccZF1() {
		return accZF1;
	}

	public double getAvXF1() {
		return avXF1;
	}

	public double getAvYF1() {
		return avYF1;
	}

	public double getAvZF1() {
		return avZF1;
	}

	public double getRollF1() {
		return rollF1;
	}

	public double getPitchF1() {
		return pitchF1;
	}
	
	public double getYawF1() {
		return yawF1;
	}
	
	public double getAccXF2() {
		return accXF2;
	}

	public double getAccYF2() {
		return accYF2;
	}

	public double getAccZF2() {
		return accZF2;
	}

	public double getAvXF2() {
		return avXF2;
	}

	public double getAvYF2() {
		return avYF2;
	}

	public double getAvZF2() {
		return avZF2;
	}

	public double getRollF2() {
		return rollF2;
	}

	public double getPitchF2() {
		return pitchF2;
	}

	public double getYawF2() {
		return yawF2;
	}

	/**
	 * Stays 0 until calcIncreases runs with a non-null previous or an Increase setter is called.
	 */
	public double getAccXF2Increase() {
		return accXF2Increase;
	}

	public double getAccYF2Increase() {
		return accYF2Increase;
	}

	public double getAccZF2Increase() {
		return accZF2Increase;
	}

	public double getAvXF2Increase() {
		return avXF2Increase;
	}

	public double getAvYF2Increase() {
		return avYF2Increase;
	}

	public double getAvZF2Increase() {
		return avZF2Increase;
	}

	public double getRollF2Increase() {
		return rollF2Increase;
	}

	public double getPitchF2Increase() {
		return pitchF2Increase;
	}

	/**
	 * Default 0 unless setStepMarkerScore was called.
	 */
	public int getStepMarkerScore() {
		return stepMarkerScore;
	}
	
	/**
	 * Builds a new sample and assigns every field one by one, suffixed magnetometer groups
	 * included. All fields are primitives, so the copy shares no state with this instance and
	 * later setter calls on either leave the other unchanged. A field added to the class must also
	 * be added here, or copies silently drop it.
	 */
	public FenlenorSample copy() {
		FenlenorSample sample = new FenlenorSample();
		sample.timestamp = timestamp;
		sample.stepMarkerScore = stepMarkerScore;
		sample.accX = accX;
		sample.accY = accY;
		sample.accZ = accZ;
		sample.avX = avX;
		sample.avY = avY;
		sample.avZ = avZ;
		sample.roll = roll;
		sample.pitch = pitch;
		sample.yaw = yaw;
		sample.accXF0 = accXF0;
		sample.accYF0 = accYF0;
		sample.accZF0 = accZF0;
		sample.avXF0 = avXF0;
		sample.avYF0 = avYF0;
		sample.avZF0 = avZF0;
		sample.rollF0 = rollF0;
		sample.pitchF0 = pitchF0;
		sample.yawF0 = yawF0;
		sample.accXF1 = accXF1;
		sample.accYF1 = accYF1;
		sample.accZF1 = accZF1;
		sample.avXF1 = avXF1;
		sample.avYF1 = avYF1;
		sample.avZF1 = avZF1;
		sample.rollF1 = rollF1;
		sample.pitchF1 = pitchF1;
		sample.yawF1 = yawF1;
		sample.accXF2 = accXF2;
		sample.accXF2Increase = accXF2Increase;
		sample.accYF2 = accYF2;
		sample.accYF2Increase = accYF2Increase;
		sample.accZF2 = accZF2;
		sample.accZF2Increase = accZF2Increase;
		sample.avXF2 = avXF2;
		sample.avXF2Increase = avXF2Increase;
		sample.avYF2 = avYF2;
		sample.avYF2Increase = avYF2Increase;
		sample.avZF2 = avZF2;
		sample.avZF2Increase = avZF2Increase;
		sample.rollF2 = rollF2;
		sample.rollF2Increase = rollF2Increase;
		sample.pitchF2 = pitchF2;
		sample.pitchF2Increase = pitchF2Increase;
		sample.yawF2 = yawF2;
		sample.magnX = magnX;
		sample.magnY = magnY;
		sample.magnZ = magnZ;
		sample.magnXF0 = magnXF0;
		sample.magnYF0 = magnYF0;
		sample.magnZF0 = magnZF0;
		sample.magnXF1 = magnXF1;
		sample.magnYF1 = magnYF1;
		sample.magnZF1 = magnZF1;
		sample.magnXF2 = magnXF2;
		sample.magnYF2 = magnYF2;
		sample.magnZF2 = magnZF2;
		sample.qW = qW;
		sample.qX = qX;
		sample.qY = qY;
		sample.qZ = qZ;
		sample.rawAccX = rawAccX;
		sample.rawAccY = rawAccY;
		sample.rawAccZ = rawAccZ;
		sample.rawAvX = rawAvX;
		sample.rawAvY = rawAvY;
		sample.rawAvZ = rawAvZ;
		sample.rawMagnX = rawMagnX;
		sample.rawMagnY = rawMagnY;
		sample.rawMagnZ = rawMagnZ;
		return sample;
	}
	
	/**
	 * Prints only the timestamp, step marker score and the processed acceleration, angular
	 * velocity, quaternion and magnetometer values. Roll/pitch/yaw, the raw readings and the
	 * suffixed groups do not appear, so two samples can print the same yet differ.
	 */
	@Override
	public String toString() {
		return "LoopusSensorSample{" +
				"timestamp=" + timestamp +
				", stepMarker=" + stepMarkerScore +
				", accX=" + accX +
				", accY=" + accY +
				", accZ=" + accZ +
				", avX=" + avX +
				", avY=" + avY +
				", avZ=" + avZ +
				", qX=" + qX +
				", qY=" + qY +
				", qZ=" + qZ +
				", qW=" + qW +
				", magnX=" + magnX +
				", magnY=" + magnY +
				", magnZ=" + magnZ +
				'}';
	}

}
