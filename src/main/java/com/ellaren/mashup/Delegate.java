/*
 * Lets MainView pass add-button taps to MainActivity, which opens the audio picker.
 */
package com.ellaren.mashup;

interface Delegate {
    void addButtonPressed();
}
