/*
 * Stores the signed-in user as a Sugar ORM record whose public fields become table columns; the
 * empty constructor lets Sugar build records when it reads rows back.
 */
package wwjdbmodel;

import com.orm.SugarRecord;

/**
 * The signed-in user, stored with Sugar ORM: uid from the posts server, social_id from the sign-in,
 * uploads the number of posts made (as text).
 */
public class UserDetail extends SugarRecord {
    public String uid;
    public String social_id;
    public String uploads;

    public UserDetail() {
    }

    public UserDetail(String uid, String social_id, String uploads) {
        this.uid = uid;
        this.social_id = social_id;
        this.uploads = uploads;
    }
}
