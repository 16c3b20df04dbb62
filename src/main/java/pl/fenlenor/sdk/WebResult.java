/*
 * Data sent by WebInterface.saveResult: the same six step measures for the left foot and then for
 * the right, held in public fields.
 */
package pl.fenlenor.sdk;

public class WebResult {
    public double left_step_length;
    public double left_step_time;
    public double left_cadence;
    public double left_speed;
    public double left_pronation;
    public double left_supination;
    public double right_step_length;
    public double right_step_time;
    public double right_cadence;
    public double right_speed;
    public double right_pronation;
    public double right_supination;

    /**
     * All twelve parameters are doubles in field order, left foot first, so arguments passed in
     * the wrong order still compile and land in the wrong fields.
     */
    public WebResult(double left_step_length, double left_step_time, double left_cadence, double left_speed, double left_pronation, double left_supination, double right_step_length, double right_step_time, double right_cadence, double right_speed, double right_pronation, double right_supination) {
        this.left_step_length = left_step_length;
        this.left_step_time = left_step_time;
        this.left_cadence = left_cadence;
        this.left_speed = left_speed;
        this.left_pronation = left_pronation;
        this.left_supination = left_supination;
        this.right_step_length = right_step_length;
        this.right_step_time = right_step_time;
        this.right_cadence = right_cadence;
        this.right_speed = right_speed;
        this.right_pronation = right_pronation;
        this.right_supination = right_supination;
    }
}
