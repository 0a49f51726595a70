// Stand-in for the SIT base platform's FormHelper: the F7 selection condition a form field declares.
package kd.sit.sitbp.business.helper.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.bos.orm.query.QFilter;

public final class FormHelper {

    private FormHelper() {
    }

    /**
     * Reads `f7.<form>.<field> = a=1,b=2` from the classpath resource operations.properties and
     * returns a = "1" and b = "2"; null when the field declares no condition.
     */
    public static QFilter getF7BdCondQFilterByPropName(String form, String field) {
        Properties properties = new Properties();
        try (InputStream in = FormHelper.class.getClassLoader().getResourceAsStream("operations.properties")) {
            if (in != null) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String condition = properties.getProperty("f7." + form + "." + field);
        if (condition == null || condition.trim().isEmpty()) {
            return null;
        }
        QFilter filter = null;
        for (String part : condition.split(",")) {
            String[] pair = part.split("=", 2);
            QFilter one = new QFilter(pair[0].trim(), "=", pair[1].trim());
            filter = filter == null ? one : filter.and(one);
        }
        return filter;
    }
}
