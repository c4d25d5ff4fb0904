/*
 * Lists the fixed voice prompts, each bound to its MP3 file name.
 */
package com.dortavik.prime.tracking.pilot.common.enums;

public enum IvrAudioClip {
    InformDuty("InformDuty.mp3"),
    PressOneToAccept("PressOneToAccept.mp3"),
    Accepted("Accepted.mp3"),
    Rejected("Rejected.mp3");

    private final String name;

    private IvrAudioClip(String name) {
        this.name = name;
    }

    /**
     * Returns the file name, so printing Accepted gives "Accepted.mp3" rather than "Accepted".
     */
    @Override
    public String toString() {
        return name;
    }
}
