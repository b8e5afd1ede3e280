package de.jaldezo.kochrezepte;

/**
 * A plain name/value web-service parameter. UtilWS.callWS sends it like a String PropertyInfo.
 */
public class ClsSimpleSoapParameter {
    public String name;
    public String value;

    public ClsSimpleSoapParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
