package io.realm.permissions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.realm.PermissionChangeRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;
import java.util.UUID;

/**
 * A PermissionChange represents a change in permissions for a Realm for a single user.
 *
 * A PermissionChange is bound to a single Realm identified by the {@link #getRealmUrl()}.
 */
public class PermissionChange extends RealmObject implements PermissionChangeRealmProxyInterface {

    /**
     * Primary key. Every constructor assigns a fresh random UUID, so two instances share an id
     * only if one is set through realmSet$id.
     */
    @PrimaryKey @Required
    private String id;
    @Required
    private Date createdAt;
    @Required
    private Date updatedAt;

    // Fields specified in the PermissionChange
    @Required
    private String realmUrl;
    @Required
    private String userId;
    private Boolean mayRead;
    private Boolean mayWrite;
    private Boolean mayManage;

    // Fields specific to the server
    private Integer statusCode;
    private String statusMessage;

    /**
     * @hide
     */
    public PermissionChange(String realmUrl, String userId, Boolean mayRead, Boolean mayWrite, Boolean mayManage) {
        // Each construction gets a new random id and new timestamps.
        realmSet$id(UUID.randomUUID().toString());
        // createdAt and updatedAt are two separate Date objects read a moment apart, so they can
        // differ by a millisecond.
        realmSet$createdAt(new Date());
        realmSet$updatedAt(new Date());
        realmSet$statusCode(null);
        // The arguments set at the end replace these false values. A null argument therefore
        // leaves that field null, not false.
        realmSet$mayRead(false);
        realmSet$mayWrite(false);
        realmSet$mayManage(false);
        realmSet$realmUrl(realmUrl);
        realmSet$userId(userId);
        realmSet$mayRead(mayRead);
        realmSet$mayWrite(mayWrite);
        realmSet$mayManage(mayManage);
    }

    /**
     * @hide
     */
    public PermissionChange() {
        // This applies the same defaults as the other constructor. realmUrl and userId stay null
        // here, and because both are @Required, they must be set before the object is stored.
        this.realmSet$id(UUID.randomUUID().toString());
        this.realmSet$createdAt(new Date());
        this.realmSet$updatedAt(new Date());
        this.realmSet$statusCode(null);
        this.realmSet$mayRead(false);
        this.realmSet$mayWrite(false);
        this.realmSet$mayManage(false);
    }

    public String getId() {
        return realmGet$id();
    }

    /**
     * Returns the stored Date itself, not a copy. A caller that changes it changes this object's
     * value, which is why the warning is suppressed.
     */
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getCreatedAt() {
        return realmGet$createdAt();
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getUpdatedAt() {
        return realmGet$updatedAt();
    }

    /**
     * This is null until realmSet$statusCode is called, because no constructor sets a non-null
     * code.
     */
    public Integer getStatusCode() {
        return realmGet$statusCode();
    }

    /**
     * If an Permission synchronization error have happened, this will return the associated error
     * message as sent by the server. If status is ok, the message might be null.
     *
     * @return the status message from the Realm Object Server for this Permission change or null
     * if the status code was OK.
     */
    public String getStatusMessage() {
        return realmGet$statusMessage();
    }

    /**
     * Returns the path of the Realm onto which this change has been applied.
     *
     * @return the path of the Realm on which the change was applied.
     */
    public String getRealmUrl() {
        return realmGet$realmUrl();
    }

    /**
     * Returns the userId whose permissions has changed.
     *
     * @return the userId whose permissions has changed.
     */
    public String getUserId() {
        return realmGet$userId();
    }

    /**
     * Returns whether or not to define a "read" aspect of the permission pair.
     *
     * @return {@code true} if a "read" permission is defined, {@code false} if not defined.
     */
    public Boolean mayRead() {
        return realmGet$mayRead();
    }

    /**
     * Returns whether or not to define a "write" aspect of the permission pair.
     *
     * @return {@code true} if a "write" permission is defined, {@code false} if not defined.
     */
    public Boolean mayWrite() {
        return realmGet$mayWrite();
    }

    /**
     * Returns whether or not to define a "manage" aspect of the permission pair.
     *
     * @return {@code true} if a "manage" permission is defined, {@code false} if not defined.
     */
    public Boolean mayManage() {
        return realmGet$mayManage();
    }

    /**
     * These accessors only read and write the fields. Getters and constructors call them rather
     * than touching the fields directly, so a managed subclass that overrides them is used instead
     * of the plain fields.
     */
    @Override
    public Date realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public Boolean realmGet$mayManage() {
        return mayManage;
    }

    @Override
    public Boolean realmGet$mayRead() {
        return mayRead;
    }

    @Override
    public Boolean realmGet$mayWrite() {
        return mayWrite;
    }

    @Override
    public String realmGet$realmUrl() {
        return realmUrl;
    }

    @Override
    public Integer realmGet$statusCode() {
        return statusCode;
    }

    @Override
    public String realmGet$statusMessage() {
        return statusMessage;
    }

    @Override
    public Date realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public String realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$createdAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$mayManage(Boolean mayManage) {
        this.mayManage = mayManage;
    }

    @Override
    public void realmSet$mayRead(Boolean mayRead) {
        this.mayRead = mayRead;
    }

    @Override
    public void realmSet$mayWrite(Boolean mayWrite) {
        this.mayWrite = mayWrite;
    }

    @Override
    public void realmSet$realmUrl(String realmUrl) {
        this.realmUrl = realmUrl;
    }

    @Override
    public void realmSet$statusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public void realmSet$statusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public void realmSet$updatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public void realmSet$userId(String userId) {
        this.userId = userId;
    }
}
