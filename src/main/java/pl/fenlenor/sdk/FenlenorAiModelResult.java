/*
 * Holds one step's model output. Values start at -1 (angles at 0) to mean "not set". Setters
 * return this so they can be chained. setStepLength and setStepTime each recompute speed from both
 * fields, so the order of those two calls does not change the speed. copy() duplicates every
 * field, including the speed already computed.
 */
package pl.fenlenor.sdk;

public class FenlenorAiModelResult {
    private int stepLength = -1;    //Krok w cm
    private float skillLevel = -1;      //Poziom zaawansowania ruchu
    private float pronationLevel = -1;
    private float supinationLevel = -1;

    private float angleAvg = 0.0f;
    private float angleMin = 0.0f;
    private float angleMax = 0.0f;

    private int cadence = -1;       //Tempo w minucie
    private int stepTime = -1;        //Czas kroku w ms
    private float speed = -1;        //Prędkość w m/s (step / step time)


    /**
     * Speed in m/s from centimetres and milliseconds: 195 cm over 650 ms gives 1.95 / 0.65 = 3.0.
     * If either input is not positive, speed becomes 0 rather than the -1 it starts at.
     */
    private void calcSpeed() {
        float newSpeed = 0;
        if (stepTime > 0 && stepLength > 0) {
            newSpeed = (stepLength / 100.0f) / (stepTime / 1000.0f) ;
        }
        speed = newSpeed;
    }

    public FenlenorAiModelResult setStepTime(int stepTime) {
        this.stepTime = stepTime;
        calcSpeed();
        return this;
    }

    /**
     * Cadence does not feed into speed, so nothing is recomputed here.
     */
    public FenlenorAiModelResult setCadence(int cadence) {
        this.cadence = cadence;
        return this;
    }
    /**
     * The level setters take an int and store it as a float.
     */
    public FenlenorAiModelResult setSkillLevel(int skillLevel) {
        this.skillLevel = skillLevel;
        return this;
    }
    public FenlenorAiModelResult setPronationLevel(int pronationLevel) {
        this.pronationLevel = pronationLevel;
        return this;
    }
    public FenlenorAiModelResult setSupinationLevel(int supinationLevel) {
        this.supinationLevel = supinationLevel;
        return this;
    }
    public FenlenorAiModelResult setStepLength(int stepLength) {
        this.stepLength = stepLength;
        calcSpeed();
        return this;
    }

    public int getStepLength() {
        return stepLength;
    }

    public float getSkillLevel() {
        return skillLevel;
    }

    public int getCadence() {
        return cadence;
    }

    public float getSupinationLevel() {
        return supinationLevel;
    }
    public float getPronationLevel() {
        return pronationLevel;
    }
    public int getStepTime() {
        return stepTime;
    }
    public float getSpeed() {
        return speed;
    }


    @Override
    public String toString() {
        return "FenlenorAiModelResult{" +
                "stepLength=" + stepLength +
                ", skillLevel=" + skillLevel +
                ", pronationLevel=" + pronationLevel +
                ", supinationLevel=" + supinationLevel +
                ", cadence=" + cadence +
                ", stepTime=" + stepTime +
                ", speed=" + speed +
                ", angleMin=" + angleMin +
                ", angleMax=" + angleMax +
                ", angleAvg=" + angleAvg +
                '}';
    }

    /**
     * Fields are assigned directly, so speed is carried over rather than recomputed.
     */
    public FenlenorAiModelResult copy() {
        FenlenorAiModelResult newResult = new FenlenorAiModelResult();
        newResult.stepLength = this.stepLength;
        newResult.skillLevel = this.skillLevel;
        newResult.supinationLevel = this.supinationLevel;
        newResult.pronationLevel = this.pronationLevel;
        newResult.cadence = this.cadence;
        newResult.stepTime = this.stepTime;
        newResult.speed = this.speed;
        newResult.angleMin = this.angleMin;
        newResult.angleMax = this.angleMax;
        newResult.angleAvg = this.angleAvg;
        return newResult;
    }
}
