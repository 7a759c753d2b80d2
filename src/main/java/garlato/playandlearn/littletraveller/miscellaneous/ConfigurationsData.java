/*
 * Holds game settings together with screen parameters; the no-argument constructor keeps the
 * defaults below with sp null, and the other constructor sets all four.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

public class ConfigurationsData {
    public float overlap_factor = 0.25f;
    public int number_of_animal   = 2;
    public boolean easy_touch = true;
    public ScreenParameters sp;

    public ConfigurationsData(){
    }

    public ConfigurationsData(ScreenParameters sp,
                              float overlap_factor,
                              int number_of_animal,
                              boolean easy_touch) {
        this.overlap_factor = overlap_factor;
        this.number_of_animal = number_of_animal;
        this.easy_touch = easy_touch;
        this.sp = sp;
    }
}
