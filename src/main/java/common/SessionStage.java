package common;

/** Stage of the card session on the reader. */
public enum SessionStage {
    IDLE, CREATING, CREATED, ENDING, ENDED
}
