/*
 * Looks up Android resource ids by name through reflection on the R class of the package given to
 * init, and caches each id it finds.
 */
package com.galrifen.sdk.Util;

import java.util.HashMap;

public class ResId {
    public static String s_packageName = "";
    // 按 className + resName 缓存Id
    public static HashMap<String, Integer> s_idMap = new HashMap<String, Integer>();

    /**
     * 初始化资源id查找器
     * @param packageName 资源文件的包名, 不要带 .R 后缀
     */
    public static void init(String packageName) {
        s_packageName = packageName;
    }

    /**
     * 返回资源id
     * @param className 类名
     * @param resName 资源名
     */
    public static int getResId(String className, String resName) {
        // For example, className "layout" and resName "main" give the key "layout.main". A cached
        // 0 counts as a miss and failed lookups store nothing, so a missing resource is looked up
        // again on every call.
        String idKey = className + "." + resName;
        Integer intValue = s_idMap.get(idKey);
        if (intValue != null && intValue != 0)
            return intValue;

        intValue = 0;
        try {
            Class<?> mapClass = Class.forName(s_packageName + ".R");
            Class<?>[] mapClassClasses = mapClass.getClasses();
            for (int i = 0; i < mapClassClasses.length; i++) {
                // Nested class names look like "pkg.R$layout", so the part after "$" is compared
                // with className.
                if (mapClassClasses[i].getName().split("\\$")[1].equals(className)) {
                    Class<?> desireClass = mapClassClasses[i];
                    intValue = desireClass.getField(resName).getInt(desireClass);
                    s_idMap.put(idKey, intValue);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays 0 when init was not called, the class or field is missing, or reflection throws.
        return intValue;
    }
}
