// Stand-in for Crosswalk (org.xwalk:xwalk_core_library), which no registry serves and whose
// native runtime cannot load on a JVM: the annotation Crosswalk requires on the methods of an
// object given to XWalkView.addJavascriptInterface.
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
