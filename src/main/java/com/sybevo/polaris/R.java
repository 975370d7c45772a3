package com.sybevo.polaris;

public final class R {
    public static final class anim {
        public static final int polaris__grow_fade_in_from_bottom = 0x7f040005;
        public static final int polaris__shrink_fade_out_to_bottom = 0x7f040006;
    }
    public static final class color {
        public static final int polaris__primary = 0x7f0a0005;
        public static final int polaris__secondary = 0x7f0a0006;
    }
    public static final class dimen {
        public static final int polaris__font_size_normal = 0x7f0b0010;
        public static final int polaris__font_size_small = 0x7f0b000f;
        public static final int polaris__spacing_large = 0x7f0b000e;
        public static final int polaris__spacing_normal = 0x7f0b000d;
        public static final int polaris__spacing_small = 0x7f0b000c;
    }
    public static final class drawable {
        public static final int ic_action_search = 0x7f0200b6;
        public static final int ic_launcher = 0x7f0200bd;
        public static final int img_orientation_arrow_rotate = 0x7f0200cd;
        public static final int img_orientationarrow = 0x7f0200ce;
        public static final int img_userlocation = 0x7f0200d0;
        public static final int polaris__arrow_to_right = 0x7f0200df;
        public static final int polaris__btn_map_overlay = 0x7f0200e0;
        public static final int polaris__btn_map_overlay_focused = 0x7f0200e1;
        public static final int polaris__btn_map_overlay_normal = 0x7f0200e2;
        public static final int polaris__btn_map_overlay_pressed = 0x7f0200e3;
        public static final int polaris__ic_map_locate = 0x7f0200e4;
        public static final int polaris__map_callout_bottom_anchor = 0x7f0200e5;
        public static final int polaris__map_callout_bottom_anchor_focused = 0x7f0200e6;
        public static final int polaris__map_callout_bottom_anchor_normal = 0x7f0200e7;
        public static final int polaris__map_callout_bottom_anchor_pressed = 0x7f0200e8;
        public static final int polaris__map_callout_left_cap = 0x7f0200e9;
        public static final int polaris__map_callout_left_cap_focused = 0x7f0200ea;
        public static final int polaris__map_callout_left_cap_normal = 0x7f0200eb;
        public static final int polaris__map_callout_left_cap_pressed = 0x7f0200ec;
        public static final int polaris__map_callout_right_cap = 0x7f0200ed;
        public static final int polaris__map_callout_right_cap_focused = 0x7f0200ee;
        public static final int polaris__map_callout_right_cap_normal = 0x7f0200ef;
        public static final int polaris__map_callout_right_cap_pressed = 0x7f0200f0;
    }
    public static final class id {
        public static final int polaris__callout = 0x7f0800b9;
        public static final int polaris__content = 0x7f0800bb;
        public static final int polaris__content_container = 0x7f0800ba;
        public static final int polaris__disclosure = 0x7f0800be;
        public static final int polaris__subtitle = 0x7f0800bd;
        public static final int polaris__title = 0x7f0800bc;
    }
    public static final class interpolator {
        public static final int polaris__decelerate_cubic = 0x7f050000;
        public static final int polaris__decelerate_quint = 0x7f050001;
    }
    public static final class layout {
        public static final int polaris__map_callout_view_merge = 0x7f030044;
        public static final int polaris__user_tracking_button = 0x7f030045;
    }
    public static final class string {
        public static final int app_name = 0x7f090019;
        public static final int polaris__locate_myself = 0x7f09001a;
        public static final int polaris__unable_to_locate_you = 0x7f09001b;
    }
    public static final class style {
        public static final int TextAppearance_Polaris = 0x7f0c0002;
        public static final int TextAppearance_Polaris_MapCallout = 0x7f0c0003;
        public static final int TextAppearance_Polaris_MapCallout_Subtitle = 0x7f0c0005;
        public static final int TextAppearance_Polaris_MapCallout_Title = 0x7f0c0004;
    }
}
