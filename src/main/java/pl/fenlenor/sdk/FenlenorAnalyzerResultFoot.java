/*
 * Holds one foot's gait metrics in a mutable record that serves both as a single step and as the
 * running session state. A caller passes each step to update(). A valid step is counted and its
 * length added to the valid total. An invalid step is counted, its time is added to the invalid
 * total, and it is swapped for a substitute built by interpolationInvalidStep from recent
 * averages. The latest-step fields then mirror the accepted step, the AvgAll fields are recomputed
 * while the stopwatch flag is set, and a three-entry history of copies feeds the rolling Part
 * averages.
 */
package pl.fenlenor.sdk;

import java.util.ArrayList;
import java.util.List;

public class FenlenorAnalyzerResultFoot {
	/**
	 * Rolling window of copies of accepted steps, including substitutes for invalid ones. Each
	 * update call appends one, and the oldest is dropped once the list holds more than
	 * HISTORY_SIZE entries. Neither clear nor clearStopwatch empties it.
	 */
	private final List<FenlenorAnalyzerResultFoot> history = new ArrayList<>();
	/**
	 * Static and not final, so every instance shares it. It sets both the window length and the
	 * divisor of every Part average.
	 */
	static int HISTORY_SIZE = 3;
	int stepsCountValid = 0;
	int stepsCountInvalid = 0;
	double stepLengthAvgAll= 0;
	double stepLengthAvgPart = 0;
	double stepLength = 0;
	double stepCadenceAvgAll = 0;
	double stepCadenceAvgPart = 0;
	double stepCadence = 0;
	double stepTimeAvgAll = 0;
	double stepTimeAvgPart = 0;
	double pace = 0;
	double paceAvgPart = 0;
	double paceAvgAll = 0;
	double stepTime = 0;
	double totalValidLength = 0;
	double totalInvalidLength = 0;
	double angleFirst = 0;
	double angleFirstAvgAll = 0;
	double angleFirstAvgPart = 0;
	double angleMin = 0;
	double angleMinAvgAll = 0;
	double angleMinAvgPart = 0;
	double angleMax = 0;
	double angleMaxAvgAll = 0;
	double angleMaxAvgPart = 0;
	double angleAvg = 0;
	double angleAvgAvgAll = 0;
	double angleAvgAvgPart = 0;
	/**
	 * Skill level starts at -1 rather than 0. In the session average the first step weighs the old
	 * value by zero steps, so the -1 drops out: (-1 * 0 + 5) / 1 = 5.
	 */
	double skillLevel = -1;
	double skillLevelAvgAll = -1;
	double skillLevelAvgPart = -1;
	double pronationSupinationLevel = 0;
	double pronationSupinationLevelAvgAll = 0;
	double pronationSupinationLevelAvgPart = 0;
	double totalInvalidTime = 0;
	double totalValidTime = 0;
	/**
	 * Set only on substitutes built by interpolationInvalidStep. update copies it from the
	 * accepted step and uses it to keep substitute time out of totalValidTime. clear does not
	 * reset it.
	 */
	boolean isInterpolated = false;
	boolean isValid = true;
	boolean isValidAvgPart = true;
	boolean isValidAvgAll = true;
	double speed = 0;
	double speedAvgAll = 0;
	double speedAvgPart = 0;
	String testInfo1 = "";
	String testInfo2 = "";
	String testInfo3 = "";

	public FenlenorAnalyzerResultFoot() {
		clear();
	}

	/**
	 * Restarts the session measurement: counts, valid and invalid totals, the AvgAll values except
	 * paceAvgAll, and every angle value. Latest-step values, the non-angle Part averages and the
	 * history are kept, so rolling averages carry over into the new session.
	 */
	public void clearStopwatch() {
		stepsCountValid = 0;
		stepsCountInvalid = 0;
		totalInvalidTime = 0;
		totalValidTime = 0;
		totalValidLength = 0;
		totalInvalidLength = 0;
		stepLengthAvgAll = 0;
		stepCadenceAvgAll = 0;
		stepTimeAvgAll = 0;
		speedAvgAll = 0;
		skillLevelAvgAll = -1;
		pronationSupinationLevelAvgAll = 0;
		angleFirst = 0;
		angleFirstAvgAll = 0;
		angleFirstAvgPart = 0;
		angleMin = 0;
		angleMinAvgAll = 0;
		angleMinAvgPart = 0;
		angleMax = 0;
		angleMaxAvgAll = 0;
		angleMaxAvgPart = 0;
		angleAvg = 0;
		angleAvgAvgAll = 0;
		angleAvgAvgPart = 0;
	}

	/**
	 * Returns every metric to its starting value and returns this for chaining. The history list
	 * stays filled, so the next update that overflows it recomputes the Part averages from steps
	 * recorded before the clear.
	 */
	public FenlenorAnalyzerResultFoot clear() {
		stepsCountValid = 0;
		stepsCountInvalid = 0;
		stepLengthAvgAll= 0;
		stepLengthAvgPart = 0;
		stepLength = 0;
		stepCadenceAvgAll = 0;
		stepCadenceAvgPart = 0;
		stepCadence = 0;
		stepTimeAvgAll = 0;
		stepTimeAvgPart = 0;
		stepTime = 0;
		pace = 0;
		paceAvgPart = 0;
		paceAvgAll = 0;
		totalValidLength = 0;
		totalInvalidLength = 0;
		totalInvalidTime = 0;
		totalValidTime = 0;
		skillLevel = -1;
		skillLevelAvgAll = -1;
		skillLevelAvgPart = -1;
		pronationSupinationLevel = 0;
		pronationSupinationLevelAvgAll = 0;
		pronationSupinationLevelAvgPart = 0;
		speed = 0;
		speedAvgAll = 0;
		speedAvgPart = 0;
		angleFirst = 0;
		angleFirstAvgAll = 0;
		angleFirstAvgPart = 0;
		angleMin = 0;
		angleMinAvgAll = 0;
		angleMinAvgPart = 0;
		angleMax = 0;
		angleMaxAvgAll = 0;
		angleMaxAvgPart = 0;
		angleAvg = 0;
		angleAvgAvgAll = 0;
		angleAvgAvgPart = 0;
		isValid = true;
		isValidAvgPart = true;
		isValidAvgAll = true;
		testInfo1 = "";
		testInfo2 = "";
		testInfo3 = "";
		return this;
	}

	public int getStepsCountAll() {
		return stepsCountValid + stepsCountInvalid;
	}

	public int getStepsCountValid() {
		return stepsCountValid;
	}

	public int getStepsCountInvalid() {
		return stepsCountInvalid;
	}

	public double getStepLengthAvgAll() {
		return stepLengthAvgAll;
	}

	public double getStepLengthAvgPart() {
		return stepLengthAvgPart;
	}

	public FenlenorAnalyzerResultFoot setStepLength(double stepLength) {
		this.stepLength = stepLength;
		return this;
	}

	public double getStepLength() {
		return stepLength;
	}

	public double getStepCadenceAvgAll() {
		return stepCadenceAvgAll;
	}

	public double getStepCadenceAvgPart() {
		return stepCadenceAvgPart;
	}

	public FenlenorAnalyzerResultFoot setStepCadence(double stepCadence) {
		this.stepCadence = stepCadence;
		return this;
	}

	public double getStepCadence() {
		return stepCadence;
	}

	public double getStepTimeAvgAll() {
		return stepTimeAvgAll;
	}

	public double getStepTimeAvgPart() {
		return stepTimeAvgPart;
	}

	public FenlenorAnalyzerResultFoot setStepTime(double stepTime) {
		this.stepTime = stepTime;
		return this;
	}

	public double getStepTime() {
		return stepTime;
	}

	public double getTotalTime() {
		return totalValidTime + totalInvalidTime;
	}

	public double getTotalValidTime() {
		return totalValidTime;
	}

	public double getTotalInvalidTime() {
		return totalInvalidTime;
	}

	/**
	 * Valid length plus the mean of two whole-number estimates for invalid steps. One estimate is
	 * average step length times the invalid count, the other is invalid time times the valid
	 * length-per-time ratio. With length 1000, 10 valid steps, 5000 valid time, 2 invalid steps
	 * and 1000 invalid time: LA=100, LB=0.2, LC=200, LD=200, LE=200, and the result is 1200.
	 */
	public double getTotalLength() {
		//total length = total valid length + invalid length interpolated from average speed and average step length
		double LA = totalValidLength / stepsCountValid;
		double LB = totalValidLength / totalValidTime;
		// The cast applies to LA alone, before the multiplication: an LA of 100.7 with 2 invalid
		// steps gives 100 * 2 = 200, not 201.
		int LC = (int)LA * stepsCountInvalid;
		int LD = (int)(totalInvalidTime * LB);
		// Integer division rounds the mean down, so estimates of 201 and 200 give 200.
		int LE = (LC + LD) / 2;
		return totalValidLength + LE;
	}

	public double getTotalValidLength() {
		return totalValidLength;
	}

	public double getTotalInvalidLength() {
		return totalInvalidLength;
	}

	public double getSkillLevel() {
		return skillLevel;
	}

	public double getSkillLevelAvgAll() {
		return skillLevelAvgAll;
	}

	public double getSkillLevelAvgPart() {
		return skillLevelAvgPart;
	}

	public double getPronationSupinationLevelAvgAll() {
		return pronationSupinationLevelAvgAll;
	}

	public double getPronationSupinationLevelAvgPart() {
		return pronationSupinationLevelAvgPart;
	}

	public double getPronationSupinationLevel() {
		return pronationSupinationLevel;
	}

	public FenlenorAnalyzerResultFoot setSpeed(double speed) {
		this.speed = speed;
		return this;
	}

	public double getSpeed() {
		return speed;
	}

	public double getSpeedAvgAll() {
		return speedAvgAll;
	}

	public double getSpeedAvgPart() {
		return speedAvgPart;
	}

	public double getPace() {
		return pace;
	}

	public double getPaceAvgAll() {
		return paceAvgAll;
	}

	public double getPaceAvgPart() {
		return paceAvgPart;
	}

	public double getAngleMin() {
		return angleMin;
	}

	public double getAngleMinAvgAll() {
		return angleMinAvgAll;
	}

	public double getAngleMinAvgPart() {
		return angleMinAvgPart;
	}

	public double getAngleMax() {
		return angleMax;
	}

	public double getAngleMaxAvgAll() {
		return angleMaxAvgAll;
	}

	public double getAngleMaxAvgPart() {
		return angleMaxAvgPart;
	}

	public double getAngleAvg() {
		return angleAvg;
	}

	public double getAngleAvgAvgAll() {
		return angleAvgAvgAll;
	}

	public double getAngleAvgAvgPart() {
		return angleAvgAvgPart;
	}

	public double getAngleFirst() {
		return angleFirst;
	}

	public double getAngleFirstAvgAll() {
		return angleFirstAvgAll;
	}

	public double getAngleFirstAvgPart() {
		return angleFirstAvgPart;
	}

	public FenlenorAnalyzerResultFoot setAngleMin(double angleMin) {
		this.angleMin = angleMin;
		return this;
	}

	public FenlenorAnalyzerResultFoot setAngleFirst(double angle) {
		this.angleFirst = angle;
		return this;
	}

	public FenlenorAnalyzerResultFoot setAngleMax(double angleMax) {
		this.angleMax = angleMax;
		return this;
	}

	public FenlenorAnalyzerResultFoot setAngleAvg(double angleAvg) {
		this.angleAvg = angleAvg;
		return this;
	}

	public boolean isValid() {
		return isValid;
	}

	public FenlenorAnalyzerResultFoot setIsValid(boolean isValid){
		this.isValid = isValid;
		return this;
	}

	/**
	 * Builds a fresh step to stand in for an invalid one. Step length and time try the rolling
	 * average, then the latest value, then the session average, and end at 0. Every other value
	 * tries only the rolling average and then the latest value. Because the test is > 0, a zero or
	 * negative average is skipped, so negative angle averages, or a skill average still at its -1
	 * start, fall back to the latest value.
	 */
	FenlenorAnalyzerResultFoot interpolationInvalidStep(){
		//builds a substitute step from the recent averages, falling back to the latest values
		FenlenorAnalyzerResultFoot interpolatedStep = new FenlenorAnalyzerResultFoot();
		interpolatedStep.isValid =true;
		// The mark makes update add none of the substitute's time to totalValidTime. isValid is
		// forced true on the substitute and on the copy stored in history.
		interpolatedStep.isInterpolated = true;
		interpolatedStep.stepLength = stepLengthAvgPart > 0 ? stepLengthAvgPart : stepLength > 0 ? stepLength
				: stepLengthAvgAll > 0 ? stepLengthAvgAll : 0;
		interpolatedStep.stepCadence = stepCadenceAvgPart > 0 ? stepCadenceAvgPart : stepCadence;
		interpolatedStep.stepTime = stepTimeAvgPart > 0 ? stepTimeAvgPart : stepTime > 0 ? stepTime
				: stepTimeAvgAll > 0 ? stepTimeAvgAll : 0;
		interpolatedStep.speed = speedAvgPart > 0 ? speedAvgPart : speed;
		interpolatedStep.skillLevel = skillLevelAvgPart > 0 ? skillLevelAvgPart : skillLevel;
		interpolatedStep.pronationSupinationLevel = pronationSupinationLevelAvgPart > 0 ? pronationSupinationLevelAvgPart : pronationSupinationLevel;
		interpolatedStep.pace = paceAvgPart > 0 ? paceAvgPart : pace;
		interpolatedStep.angleMin = angleMinAvgPart > 0 ? angleMinAvgPart : angleMin;
		interpolatedStep.angleMax = angleMaxAvgPart > 0 ? angleMaxAvgPart : angleMax;
		interpolatedStep.angleAvg = angleAvgAvgPart > 0 ? angleAvgAvgPart : angleAvg;
		interpolatedStep.angleFirst = angleFirstAvgPart > 0 ? angleFirstAvgPart : angleFirst;
		return interpolatedStep;
	}

	/**
	 * Folds one step into this running record. isStopwatchRunning gates every count, total and
	 * AvgAll change, but when it is false the latest-step fields and the history window still
	 * update. Only the step's per-step values are read; its own counts and totals are ignored.
	 */
	public void update(FenlenorAnalyzerResultFoot step, boolean isStopwatchRunning ) {
		// a valid step adds its length to the valid total
		// an invalid step is replaced by an interpolated one whose length goes to the invalid total
		if (step.isValid) {
			if(isStopwatchRunning) {
				stepsCountValid++;
				totalValidLength = totalValidLength + step.stepLength;
			}
		} else {
			// in case of invalid step update also total invalid time
			if(isStopwatchRunning) {
				// The invalid step's own time is recorded before it is replaced, because the
				// substitute carries an averaged time instead.
				totalInvalidTime += step.getStepTime();
				stepsCountInvalid++;
			}
			// interpolated step replaces invalid one
			step = interpolationInvalidStep();

			if(isStopwatchRunning) {
				// add invalid step length
				totalInvalidLength += step.stepLength;
			}
		}

		// mirror valid step
		isInterpolated = step.isInterpolated;
		// From here on the fields describe the accepted step. A substitute's averaged values
		// therefore become the latest values that later substitutes fall back to.
		stepCadence = step.stepCadence;
		stepTime = step.stepTime;
		stepLength = step.stepLength;
		skillLevel = step.skillLevel;
		pronationSupinationLevel = step.pronationSupinationLevel;
		pace = step.pace;
		speed = step.speed;
		angleFirst = step.angleFirst;
		angleMin = step.angleMin;
		angleMax = step.angleMax;
		angleAvg = step.angleAvg;

		// add valid step time to total time
		if(isStopwatchRunning && !isInterpolated()){
			// The substitute's time is skipped because the invalid step's real time already went
			// to totalInvalidTime.
			totalValidTime += stepTime;
		}

		if(isStopwatchRunning) {
			// calculate averages
			int stepsCountAll = stepsCountValid + stepsCountInvalid;
			// stepsCountAll already includes this step, because the counters were raised above, so
			// the old mean is weighted by the earlier step count: a mean of 2 over 1 step plus a
			// new 4 gives (2 * 1 + 4) / 2 = 3.
			skillLevelAvgAll = (skillLevelAvgAll * (stepsCountAll - 1) + skillLevel) / (stepsCountAll);
			pronationSupinationLevelAvgAll = (pronationSupinationLevelAvgAll * (stepsCountAll - 1) + pronationSupinationLevel) / (stepsCountAll);
			// The length and time averages come from the totals over valid steps only, not from
			// the incremental formula.
			stepLengthAvgAll = totalValidLength / stepsCountValid;
			stepTimeAvgAll = totalValidTime / stepsCountValid;
			// Time is in milliseconds here, so 10 valid steps over 6000 ms give 10 / 0.1 min * 2 =
			// 200 per minute.
			stepCadenceAvgAll = stepsCountValid / (totalValidTime / 1000 / 60) * 2; // x2 to compute steps => from 2 feet
			// For example, 1000 cm over 5000 ms is 10 m / 5 s = 2 m/s.
			speedAvgAll = totalValidLength / 100 / (totalValidTime / 1000); // [m/s], totalValidLength in [cm]
			// 1000/60 divided by metres per second gives minutes per kilometre: 16.67 / 2 = 8.33.
			paceAvgAll = (1000d / 60d) / speedAvgAll;

			// the first angle seeds the running average
			if (angleMinAvgAll == 0) {
				angleMinAvgAll = angleMin;
			}
			// After seeding, (a * (n - 1) + a) / n = a, so the first angle becomes the average
			// unchanged even when earlier steps were counted. An average that sits exactly at 0 is
			// reseeded the same way.
			angleMinAvgAll = (angleMinAvgAll * (stepsCountAll - 1) + angleMin) / (stepsCountAll);
			if (angleMaxAvgAll == 0) {
				angleMaxAvgAll = angleMax;
			}
			angleMaxAvgAll = (angleMaxAvgAll * (stepsCountAll - 1) + angleMax) / (stepsCountAll);
			if (angleAvgAvgAll == 0) {
				angleAvgAvgAll = angleAvg;
			}
			angleAvgAvgAll = (angleAvgAvgAll * (stepsCountAll - 1) + angleAvg) / (stepsCountAll);
			if (angleFirstAvgAll == 0) {
				angleFirstAvgAll = angleFirst;
			}
			angleFirstAvgAll = (angleFirstAvgAll * (stepsCountAll - 1) + angleFirst) / (stepsCountAll);
		}

		//add history
		history.add(step.copy());
		// A copy is stored, so later changes to the step or to this record leave the window
		// unchanged. Part averages are recomputed only once the list overflows and is cut back, so
		// during the first HISTORY_SIZE updates they keep their previous values (0, or -1 for
		// skill level).
		if (history.size() > HISTORY_SIZE) {
			history.remove(0);
			// Sums are divided by HISTORY_SIZE, which equals the list size after the trim: lengths
			// 90, 100 and 110 give 100.
			stepLengthAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getStepLength).sum() / HISTORY_SIZE;
			stepTimeAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getStepTime).sum() / HISTORY_SIZE;
			stepCadenceAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getStepCadence).sum() / HISTORY_SIZE;
			speedAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getSpeed).sum() / HISTORY_SIZE;
			paceAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getPace).sum() / HISTORY_SIZE;
			skillLevelAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getSkillLevel).sum() / HISTORY_SIZE;
			pronationSupinationLevelAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getPronationSupinationLevel).sum() / HISTORY_SIZE;
			angleMinAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getAngleMin).sum() / HISTORY_SIZE;
			angleMaxAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getAngleMax).sum() / HISTORY_SIZE;
			angleAvgAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getAngleAvg).sum() / HISTORY_SIZE;
			angleFirstAvgPart = history.stream().mapToDouble(FenlenorAnalyzerResultFoot::getAngleFirst).sum() / HISTORY_SIZE;
		}
	}

	private boolean isInterpolated(){
		return isInterpolated;
	}

	/**
	 * Copies every field except history. Each copy gets its own new, empty list from the
	 * constructor, so history entries do not nest.
	 */
	public FenlenorAnalyzerResultFoot copy()
	{
		FenlenorAnalyzerResultFoot copy = new FenlenorAnalyzerResultFoot();
		copy.stepsCountValid = this.stepsCountValid;
		copy.stepsCountInvalid = this.stepsCountInvalid;
		copy.stepLengthAvgAll = this.stepLengthAvgAll;
		copy.stepLengthAvgPart = this.stepLengthAvgPart;
		copy.stepLength = this.stepLength;
		copy.stepCadenceAvgAll = this.stepCadenceAvgAll;
		copy.stepCadenceAvgPart = this.stepCadenceAvgPart;
		copy.stepCadence = this.stepCadence;
		copy.stepTimeAvgAll = this.stepTimeAvgAll;
		copy.stepTimeAvgPart = this.stepTimeAvgPart;
		copy.stepTime = this.stepTime;
		copy.pace = this.pace;
		copy.paceAvgPart = this.paceAvgPart;
		copy.paceAvgAll = this.paceAvgAll;
		copy.totalValidLength = this.totalValidLength;
		copy.totalInvalidLength = this.totalInvalidLength;
		copy.skillLevel = this.skillLevel;
		copy.skillLevelAvgAll = this.skillLevelAvgAll;
		copy.skillLevelAvgPart = this.skillLevelAvgPart;
		copy.pronationSupinationLevel = this.pronationSupinationLevel;
		copy.pronationSupinationLevelAvgAll = this.pronationSupinationLevelAvgAll;
		copy.pronationSupinationLevelAvgPart = this.pronationSupinationLevelAvgPart;
		copy.speed = this.speed;
		copy.speedAvgAll = this.speedAvgAll;
		copy.speedAvgPart = this.speedAvgPart;
		copy.totalInvalidTime = this.totalInvalidTime;
		copy.totalValidTime = this.totalValidTime;
		copy.isValid = this.isValid;
		copy.isValidAvgPart = this.isValidAvgPart;
		copy.isValidAvgAll = this.isValidAvgAll;
		copy.isInterpolated = this.isInterpolated;
		copy.testInfo1 = this.testInfo1;
		copy.testInfo2 = this.testInfo2;
		copy.testInfo3 = this.testInfo3;
		copy.angleFirst = this.angleFirst;
		copy.angleFirstAvgAll = this.angleFirstAvgAll;
		copy.angleFirstAvgPart = this.angleFirstAvgPart;
		copy.angleMin = this.angleMin;
		copy.angleMinAvgAll = this.angleMinAvgAll;
		copy.angleMinAvgPart = this.angleMinAvgPart;
		copy.angleMax = this.angleMax;
		copy.angleMaxAvgAll = this.angleMaxAvgAll;
		copy.angleMaxAvgPart = this.angleMaxAvgPart;
		copy.angleAvg = this.angleAvg;
		copy.angleAvgAvgAll = this.angleAvgAvgAll;
		copy.angleAvgAvgPart = this.angleAvgAvgPart;
		return copy;
	}

	public void setTestInfo1(String info) {
		this.testInfo1 = info;
	}

	public void setTestInfo2(String info) {
		this.testInfo2 = info;
	}

	public void setTestInfo3(String info) {
		this.testInfo3 = info;
	}

	public String getTestInfo1() {
		return this.testInfo1;
	}

	public String getTestInfo2() {
		return this.testInfo2;
	}

	public String getTestInfo3() {
		return this.testInfo3;
	}

	@Override
	public String toString() {
		// History entries print through their own toString, each showing its own empty history.
		return "FenlenorAnalyzerResultFoot" +
				"{" +
				"history=" + history +
				", stepsCountValid=" + stepsCountValid +
				", stepsCountInvalid=" + stepsCountInvalid +
				", stepLengthAvgAll=" + stepLengthAvgAll +
				", stepLengthAvgPart=" + stepLengthAvgPart +
				", stepLength=" + stepLength +
				", stepCadenceAvgAll=" + stepCadenceAvgAll +
				", stepCadenceAvgPart=" + stepCadenceAvgPart +
				", stepCadence=" + stepCadence +
				", stepTimeAvgAll=" + stepTimeAvgAll +
				", stepTimeAvgPart=" + stepTimeAvgPart +
				", pace=" + pace +
				", paceAvgPart=" + paceAvgPart +
				", paceAvgAll=" + paceAvgAll +
				", stepTime=" + stepTime +
				", totalValidLength=" + totalValidLength +
				", totalInvalidLength=" + totalInvalidLength +
				", skillLevel=" + skillLevel +
				", skillLevelAvgAll=" + skillLevelAvgAll +
				", skillLevelAvgPart=" + skillLevelAvgPart +
				", pronationLevel=" + pronationSupinationLevel +
				", pronationLevelAvgAll=" + pronationSupinationLevelAvgAll +
				", pronationLevelAvgPart=" + pronationSupinationLevelAvgPart +
				", totalInvalidTime=" + totalInvalidTime +
				", totalValidTime=" + totalValidTime +
				", isInterpolated=" + isInterpolated +
				", isValid=" + isValid +
				", isValidAvgPart=" + isValidAvgPart +
				", isValidAvgAll=" + isValidAvgAll +
				", speed=" + speed +
				", speedAvgAll=" + speedAvgAll +
				", speedAvgPart=" + speedAvgPart +
				", angleFirst=" + angleFirst +
				", angleAvg=" + angleAvg +
				", angleMin=" + angleMin +
				", angleMax=" + angleMax +
				'}';
	}
}
