// Stand-in for the display firmware's build information (not in Android 15): the model type,
// initially the ModelType named by "ro.smart.model" (default iQV811); not final, so hosts may assign it.
package android.os;

import com.norletor.commonframework.ModelType;

public class SMARTBuild {

    public static ModelType MODEL = ModelType.valueOf(SystemProperties.get("ro.smart.model", "iQV811"));
}
