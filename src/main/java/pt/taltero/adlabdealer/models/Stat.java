/*
 * Holds one labelled statistic: a label, a percentage string and an int result whose named values
 * are RESULT_DOWN, RESULT_EQUAL and RESULT_UP.
 */
package pt.taltero.adlabdealer.models;

public class Stat {

    public static final int RESULT_DOWN = 0;
    public static final int RESULT_EQUAL = 1;
    public static final int RESULT_UP = 2;

    String label;
    String percent;
    int result;

    public Stat(String label, String percent, int result) {
        this.label = label;
        this.percent = percent;
        this.result = result;

        // Only the constructor adds the "%" suffix, so "12" becomes "12%" while "" stays empty;
        // setPercent stores its argument as given, and a null percent throws here.
        if(!percent.equals("")){
            this.percent += "%";
        }
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

}
