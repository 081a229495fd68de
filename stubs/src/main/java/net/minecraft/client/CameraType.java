// Stand-in for Minecraft's CameraType: first person or the third-person view from behind.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true),
    THIRD_PERSON_BACK(false);

    private final boolean firstPerson;

    CameraType(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean isFirstPerson() {
        return firstPerson;
    }
}
