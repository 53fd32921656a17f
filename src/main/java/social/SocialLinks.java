/*
 * Names the four networks a person's profile can link to.
 */
package social;

/**
 * The social networks a person can link to.
 */
public class SocialLinks {
    public enum Network {
        LINKEDIN, TWITTER, INSTAGRAM, FACEBOOK
    }
}
