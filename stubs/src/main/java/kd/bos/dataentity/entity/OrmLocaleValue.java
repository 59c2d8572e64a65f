// Stand-in for the host platform's multi-language value as loaded by the ORM.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
