// Stand-in for the SIT base platform's InsurTypeAttrEnum: the two payment base attributes.
package kd.sit.sitbp.common.enums;

public enum InsurTypeAttrEnum {

    PAY_BASE_OF_EMPLOYEE(1010L, "paybaseofemployee", "个人缴费基数"),
    PAY_BASE_OF_COMPANY(1020L, "paybaseofcompany", "单位缴费基数");

    private final Long id;
    private final String key;
    private final String name;

    InsurTypeAttrEnum(Long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    /** The sitbs_insurtypeattr id. */
    public Long getId() {
        return id;
    }

    /** The property name on hcsi_sibase and base calculation entries. */
    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
