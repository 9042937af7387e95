package tw.com.pelvevan.embedded.WorldConnect;

/**
 * The water heater shown as a light (setting WHeaterAsLight): the same state and switch as
 * WaterHeaterFragment, on its own layout with the light icons.
 */
public class WaterHeaterAsLightFragment extends WaterHeaterFragment {

    public WaterHeaterAsLightFragment() {
        super(R.layout.water_heater_as_light_fragment, R.id.homebutton_waterheater_as_light,
                R.id.timetext_waterheater_as_light, R.id.datetext_waterheater_as_light,
                R.id.title_waterheater_as_light, R.id.waterheater_as_light_icon, R.id.ehome_switch,
                R.string.light_control, R.drawable.light_on, R.drawable.light_off);
    }
}
