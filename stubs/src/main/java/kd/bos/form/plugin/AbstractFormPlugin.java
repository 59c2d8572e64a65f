// Stand-in for the host platform's form plug-in base.
package kd.bos.form.plugin;

import kd.bos.base.AbstractBasePlugIn;

public class AbstractFormPlugin extends AbstractBasePlugIn {
}
