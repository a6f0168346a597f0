/* Stand-in for the host platform: the brackets and the logical link of one rule condition. */
package kd.bos.ext.hr.ruleengine.infos;

public class ConditionExpressInfo {
    private String leftBracket;
    private String rightBracket;
    private String logical;

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogical() {
        return logical;
    }

    public void setLogical(String logical) {
        this.logical = logical;
    }
}
