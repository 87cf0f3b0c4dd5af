// Stand-in for the accessor interface that the Realm annotation processor (realm-android,
// not served for the JVM) would generate for PermissionChange: one realmGet$/realmSet$ pair per field
// that the model class overrides.
package io.realm;

import java.util.Date;

public interface PermissionChangeRealmProxyInterface {
    public Date realmGet$createdAt();
    public void realmSet$createdAt(Date value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public Boolean realmGet$mayManage();
    public void realmSet$mayManage(Boolean value);
    public Boolean realmGet$mayRead();
    public void realmSet$mayRead(Boolean value);
    public Boolean realmGet$mayWrite();
    public void realmSet$mayWrite(Boolean value);
    public String realmGet$realmUrl();
    public void realmSet$realmUrl(String value);
    public Integer realmGet$statusCode();
    public void realmSet$statusCode(Integer value);
    public String realmGet$statusMessage();
    public void realmSet$statusMessage(String value);
    public Date realmGet$updatedAt();
    public void realmSet$updatedAt(Date value);
    public String realmGet$userId();
    public void realmSet$userId(String value);
}
