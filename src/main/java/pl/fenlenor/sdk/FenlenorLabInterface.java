package pl.fenlenor.sdk;

import java.util.List;

import org.json.JSONObject;

/**
 * The lab's public operations, implemented by FenlenorLab. Setters return the lab so calls can be
 * chained.
 */
public interface FenlenorLabInterface {
    FenlenorLabInterface clearErrors();

    List<String> getErrors();

    boolean isRecording();

    boolean isRecordingLeft();

    boolean isRecordingRight();

    FenlenorLabInterface setFrequency(Integer frequency);

    Integer getFrequency();

    FenlenorLabInterface scanDevices();

    List<String> getDevices();

    String getLibVersion();

    JSONObject toJson();

    boolean saveToFile();

    boolean isFileSaved();
}
