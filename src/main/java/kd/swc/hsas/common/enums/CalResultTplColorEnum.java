/*
 * Highlight colours a calculation-result template can choose (hsas_calresulttpl.highlightcolor).
 * The colour style is the CSS colour the list puts on highlighted cells.
 */
package kd.swc.hsas.common.enums;

public enum CalResultTplColorEnum {

    BLUE("1", "#276FF5"),
    ORANGE("2", "#FF991C"),
    RED("3", "#FD6C6A"),
    GREEN("4", "#1BA854"),
    GREY("5", "#999999");

    private final String code;
    private final String colorStyle;

    CalResultTplColorEnum(String code, String colorStyle) {
        this.code = code;
        this.colorStyle = colorStyle;
    }

    public String getCode() {
        return code;
    }

    public String getColorStyle() {
        return colorStyle;
    }
}
