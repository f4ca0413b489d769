package app.velrovel.bo;

/**
 * Plain data holder; every field stays null until the caller assigns it.
 */
public class StepMedia {
    public String url, type, when;					// type: none, text, image, video or ...
}
