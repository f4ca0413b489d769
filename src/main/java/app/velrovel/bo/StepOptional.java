/*
 * Plain holder for one optional entry of a step: id, title and content.
 */
package app.velrovel.bo;

public class StepOptional {
    public int  id;
    public String content, title;
}
