// Stand-in for the host platform's listener told before a base-data picker (F7) opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
}
