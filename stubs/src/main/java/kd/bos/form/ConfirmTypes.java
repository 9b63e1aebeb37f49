// Stand-in of the host platform's API: the kinds of confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
