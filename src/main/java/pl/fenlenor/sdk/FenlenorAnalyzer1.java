/*
 * Turns each step into a foot result. It runs two step-length models for the step's foot, merges
 * their lengths, and computes speed and a pronation/supination level from the RollF2 angle. The
 * result is then folded into the per-foot totals in lastResult. Each foot has its own pair of
 * model instances, so each keeps a separate running distance sum, and clearStopWatch resets those
 * sums together with the totals. Before each step, run() pushes the lab's current age, height and
 * weight into all four models, and it returns a copy of lastResult.
 */
package pl.fenlenor.sdk;

import android.content.Context;

public class FenlenorAnalyzer1 extends FenlenorAnalyzer {
    /**
     * Left and right instances load the same raw resources; they are kept apart so the step-length
     * sums stay per foot.
     */
    protected FenlenorAiModel1 aiModel1Left;
    protected FenlenorAiModel2 aiModel2Left;

    protected FenlenorAiModel1 aiModel1Right;
    protected FenlenorAiModel2 aiModel2Right;

    FenlenorAnalyzer1(Context context, FenlenorLab lab) {
        super(context, lab);

        aiModel1Left = new FenlenorAiModel1(context, R.raw.model1, lab);
        aiModel2Left = new FenlenorAiModel2(context, R.raw.model2, lab);

        aiModel1Right = new FenlenorAiModel1(context, R.raw.model1, lab);
        aiModel2Right = new FenlenorAiModel2(context, R.raw.model2, lab);
    }

    /**
     * Clears the analyzer totals and the four per-model distance sums together, so the M1/M2
     * distances in the test info restart with the stopwatch.
     */
    @Override
    public void clearStopWatch() {
        super.clearStopWatch();
        aiModel1Left.clearStepLengthSum();
        aiModel2Left.clearStepLengthSum();
        aiModel1Right.clearStepLengthSum();
        aiModel2Right.clearStepLengthSum();
    }

    /**
     * Level relative to neutral angles of 8.5 (minimum) and 14.5 (average), at 0.05 per degree,
     * averaged over the two. Example: min 10.5 and avg 16.5 give (0.1 + 0.1) / 2 = 0.1. The log
     * labels positive values pronation and negative values supination.
     */
    private double calcPronationAndSupinationValue(double angleMin, double angleAvg, double angleFirst) {
        final double pronationCenterMin = 8.5;
        final double pronationCenterAvg = 14.5;
        final double pronationFactor = 0.05;

        double valueMin = (angleMin - pronationCenterMin) * pronationFactor;
        double valueAvg = (angleAvg - pronationCenterAvg) * pronationFactor;

        return (valueMin + valueAvg) / 2.0;
    }

    //Liczenie pronacji i supinacji dla pojedyńczego kroku
    private void calcPronationAndSupination(FenlenorAnalyzerResultFoot result) {
        // All three levels use the same formula: one from the current step's angles, one from the
        // foot result's AvgPart values and one from its AvgAll values.
        double pronationSupinationLevel = calcPronationAndSupinationValue(result.getAngleMin(), result.getAngleAvg(), result.getAngleFirst());
        double pronationSupinationLevelPart = calcPronationAndSupinationValue(result.getAngleMinAvgPart(), result.getAngleAvgAvgPart(), result.getAngleFirstAvgPart());
        double pronationSupinationLevelAll = calcPronationAndSupinationValue(result.getAngleMinAvgAll(), result.getAngleAvgAvgAll(), result.getAngleFirstAvgAll());

        result.pronationSupinationLevel = pronationSupinationLevel;
        result.pronationSupinationLevelAvgPart = pronationSupinationLevelPart;
        result.pronationSupinationLevelAvgAll = pronationSupinationLevelAll;
    }

    @Override
    public FenlenorAnalyzerResult run(FenlenorStep step) {
        // Starts invalid, with "0" log strings; this is what gets recorded when the step time is
        // out of range.
        FenlenorAnalyzerResultFoot result = new FenlenorAnalyzerResultFoot().setIsValid(false);
        String m1Result = "0", m2Result = "0", finalResult = "0";

        // The lab's person data is copied into all four models on every step, so a changed profile
        // applies from the next step.
        aiModel1Left.setPersonAge(lab.getPersonAge());
        aiModel1Left.setPersonHeight(lab.getPersonHeight());
        aiModel1Left.setPersonWeight(lab.getPersonWeight());

        aiModel2Left.setPersonAge(lab.getPersonAge());
        aiModel2Left.setPersonHeight(lab.getPersonHeight());
        aiModel2Left.setPersonWeight(lab.getPersonWeight());

        aiModel1Right.setPersonAge(lab.getPersonAge());
        aiModel1Right.setPersonHeight(lab.getPersonHeight());
        aiModel1Right.setPersonWeight(lab.getPersonWeight());

        aiModel2Right.setPersonAge(lab.getPersonAge());
        aiModel2Right.setPersonHeight(lab.getPersonHeight());
        aiModel2Right.setPersonWeight(lab.getPersonWeight());

        // Only steps strictly between 500 and 1200 ms are analysed. Other steps still reach the
        // statistics below, as an empty, invalid foot result.
        if (step.getStepTimeMs() > 500 && step.getStepTimeMs() < 1200) {
            //Run both models for the step's foot
            FenlenorAiModelResult m1 = (step.isLeftFoot() ? aiModel1Left.run(step) : aiModel1Right.run(step));
            // Only the step length of each model result is read below.
            FenlenorAiModelResult m2 = (step.isLeftFoot() ? aiModel2Left.run(step) : aiModel2Right.run(step));

            //Average step length from two models
            float stepLengthSum = 0;
            // Only positive lengths are averaged and added to that model's distance sum. Example:
            // m1 180 and m2 191 give (int) 185.5 = 185. If only one is positive it is used alone;
            // if neither is, the average stays -1.
            int stepLengthCnt = 0;
            int averageStepLength = -1;

            if (m1.getStepLength() > 0) {
                stepLengthSum += m1.getStepLength(); stepLengthCnt++;
                if (step.isLeftFoot()) {
                    aiModel1Left.addStepLengthSum(m1.getStepLength()); //Statystyka dystansu poszczególnymi krokami
                } else {
                    aiModel1Right.addStepLengthSum(m1.getStepLength()); //Statystyka dystansu poszczególnymi krokami
                }
            }
            if (m2.getStepLength() > 0) {
                stepLengthSum += m2.getStepLength();  stepLengthCnt++;

                if (step.isLeftFoot()) {
                    aiModel2Left.addStepLengthSum(m2.getStepLength()); //Statystyka dystansu poszczególnymi krokami
                } else {
                    aiModel2Right.addStepLengthSum(m2.getStepLength()); //Statystyka dystansu poszczególnymi krokami
                }
            }
            if (stepLengthCnt > 0) {
                averageStepLength = (int) (stepLengthSum / stepLengthCnt);
            }

            //Co jeśli wskazanie M2 jest mocno poza przedziałem?
            if (m2.getStepLength() > 0) {
                // M2 can override the average. The bounds come from aiModel1Left (150..240 cm) and
                // are used for both feet. An M2 length outside them but within 120..340 replaces
                // the average, so 260 gives 260. Anything further out, such as 100 or 350, makes
                // the step invalid even when M1 was positive.
                if (m2.getStepLength() > aiModel1Left.getMaxStepLength() || m2.getStepLength() < aiModel1Left.getMinStepLength()) {
                    if (m2.getStepLength() <= aiModel1Left.getMaxStepLength() + 100 && m2.getStepLength() >= 120) {
                        averageStepLength = m2.getStepLength();
                    } else {
                        averageStepLength = -1;
                    }
                }
            }

            double speed = -1;
            // Same units as the model result: 185 cm over 620 ms gives 1.85 / 0.62 ≈ 2.98 m/s. A
            // value of -1 marks no speed.
            if (averageStepLength > 0 && step.getStepTimeMs() > 0) {
                speed = (averageStepLength / 100.0) / (step.getStepTimeMs() / 1000.0);
            }

            //Przypisz wyniki postawione w kroku
            m1Result = String.valueOf(m1.getStepLength());
            m2Result = String.valueOf(m2.getStepLength());
            finalResult = String.valueOf(averageStepLength);
            result.setStepLength(averageStepLength);
            result.setSpeed(speed);
            result.setStepTime(step.getStepTimeMs());
            result.setStepCadence(step.getCadence());
            // The minimum, maximum, average and first value of the step's RollF2 parameter feed
            // the pronation/supination calculation.
            result.setAngleMin(step.getParamMin("RollF2"));
            result.setAngleMax(step.getParamMax("RollF2"));
            result.setAngleAvg(step.getParamAvg("RollF2"));
            result.setAngleFirst(step.getParamFirst("RollF2"));
            // Validity depends only on the merged length.
            result.setIsValid(averageStepLength > 0);

            //Zlicz i oblicz pronację lub supinację
            calcPronationAndSupination(result);
        }


        //Zbieraj statystyki, wyniki całego testu
        if (step.isLeftFoot()) {
            // Invalid results are passed on too, and the stopwatch flag is given as addToSum.
            lastResult.updateResultLeft(result, isStopwatchRunning);

            // Valid and invalid distances are converted from cm to m for the log, while the total
            // is printed in cm.
            log("Krok (m1/m2/avg): " + m1Result + "/" + m2Result + "/" + finalResult + "cm "
                    + "Dystans (ok/error/sum): "
                    + String.format("%.1f", lastResult.getResultLeft().getTotalValidLength()/100.0 ) + "m/"
                    + String.format("%.1f", lastResult.getResultLeft().getTotalInvalidLength()/100.0 ) + "m/"
                    + String.format("%.0f", lastResult.getResultLeft().getTotalLength() ) + "cm"
            );

            log("Kąt: "
                    + String.format("(first/min/max/avg): %.0f", lastResult.getResultLeft().getAngleFirst() ) + "/"
                    + String.format("%.0f", lastResult.getResultLeft().getAngleMin() ) + "/"
                    + String.format("%.0f", lastResult.getResultLeft().getAngleMax() ) + "/"
                    + String.format("%.0f", lastResult.getResultLeft().getAngleAvg() )
            );

            log("pronacja(+)/supinacja(-) (jeden krok): " + String.format(": %+.2f", lastResult.getResultLeft().getPronationSupinationLevel() ) );
            log("pronacja(+)/supinacja(-) (kilka kroków): " + String.format(": %+.2f", lastResult.getResultLeft().getPronationSupinationLevelAvgPart() ) );
            log("pronacja(+)/supinacja(-) (wszystkie kroki): " + String.format(": %+.2f", lastResult.getResultLeft().getPronationSupinationLevelAvgAll() ) );

            log("Dystans (m1/m2):" + String.format("%.1f", aiModel1Left.getStepLengthSum()/100.0) + "/" + String.format("%.1f", aiModel2Left.getStepLengthSum()/100.0) + "m");

        } else {
            lastResult.updateResultRight(result, isStopwatchRunning);

            log("Krok (m1/m2/avg): " + m1Result + "/" + m2Result + "/" + finalResult + "cm "
                    + "Dystans (ok/error/sum): "
                    + String.format("%.1f", lastResult.getResultRight().getTotalValidLength()/100.0 ) + "m/"
                    + String.format("%.1f", lastResult.getResultRight().getTotalInvalidLength()/100.0 ) + "m/"
                    + String.format("%.0f", lastResult.getResultRight().getTotalLength() ) + "cm"
            );

            log("Kąt: "
                    + String.format("(first/min/max/avg): %.0f", lastResult.getResultRight().getAngleFirst() ) + "/"
                    + String.format("%.0f", lastResult.getResultRight().getAngleMin() ) + "/"
                    + String.format("%.0f", lastResult.getResultRight().getAngleMax() ) + "/"
                    + String.format("%.0f", lastResult.getResultRight().getAngleAvg() )
            );

            log("pronacja(+)/supinacja(-) (jeden krok): " + String.format(": %+.2f", lastResult.getResultRight().getPronationSupinationLevel() ) );
            log("pronacja(+)/supinacja(-) (kilka kroków): " + String.format(": %+.2f", lastResult.getResultRight().getPronationSupinationLevelAvgPart() ) );
            log("pronacja(+)/supinacja(-) (wszystkie kroki): " + String.format(": %+.2f", lastResult.getResultRight().getPronationSupinationLevelAvgAll() ) );

            log("Dystans (m1/m2):" + String.format("%.1f", aiModel1Right.getStepLengthSum()/100.0) + "/" + String.format("%.1f", aiModel2Right.getStepLengthSum()/100.0) + "m");
        }


        // Both feet's info lines are rewritten on every step, whichever foot stepped, from the
        // per-model distance sums in metres.
        lastResult.left.setTestInfo1("M1 dystans: " + String.format("%.1f m", aiModel1Left.getStepLengthSum()/100.0) );
        lastResult.left.setTestInfo2("M2 dystans: " + String.format("%.1f m", aiModel2Left.getStepLengthSum()/100.0) );
        lastResult.right.setTestInfo1("M1 dystans: " + String.format("%.1f m", aiModel1Right.getStepLengthSum()/100.0) );
        lastResult.right.setTestInfo2("M2 dystans: " + String.format("%.1f m", aiModel2Right.getStepLengthSum()/100.0) );

        String lastDataLeft = "";
        String lastDataRight = "";
        // For each foot the first assignment replaces the previous step's text and the second
        // appends to it, so each string holds zero, one or two lines.
        if (aiModel1Left.correctionEnabled) {
            lastDataLeft = "M1 UŻYWA KOREKTY "+aiModel1Left.correctionModel+"\n";
        }
        if (aiModel2Left.correctionEnabled) {
            lastDataLeft += "M2 UŻYWA KOREKTY "+aiModel2Left.correctionModel+"\n";
        }
        if (aiModel1Right.correctionEnabled) {
            lastDataRight = "M1 UŻYWA KOREKTY "+aiModel1Right.correctionModel+"\n";
        }
        if (aiModel2Right.correctionEnabled) {
            lastDataRight += "M2 UŻYWA KOREKTY "+aiModel2Right.correctionModel+"\n";
        }
        lastResult.left.setTestInfo3(lastDataLeft);
        lastResult.right.setTestInfo3(lastDataRight);

        // A copy is returned, so callers cannot change lastResult between steps.
        return getLastResult();
    }
}
