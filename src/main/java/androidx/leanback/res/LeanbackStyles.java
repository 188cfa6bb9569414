/*
 * Holds compile-time int constants, one per named style, grouped by name prefix: TextAppearance,
 * Theme_AppCompat, Theme and Widget. The class has only public static final int fields, so nothing
 * is computed or shared at run time. Each reference is replaced by its literal value when the
 * referencing class is compiled. If a value here changes, any class compiled against the old value
 * keeps the old number until it is rebuilt too. Fields are listed by name, not by value, so the
 * file order and the numeric order differ in a few places.
 */
package androidx.leanback.res;

/**
 * Style resource ids of the leanback library.
 */
public final class LeanbackStyles {

    /**
     * Starts the TextAppearance block, whose 24 fields fill 0x7f110102 through 0x7f110119 with no
     * gaps or repeats. Any field added to this block needs an unused number, and there is none
     * left inside that range.
     */
    public static final int TextAppearance_Leanback = 0x7f110102;

    /**
     * This entry sits second in name order but holds the highest value in its block: 0x7f110119 is
     * one above TextAppearance_Leanback_Title at 0x7f110118. Sorting the fields by value moves it
     * from second to last.
     */
    public static final int TextAppearance_LeanbackBase = 0x7f110119;

    public static final int TextAppearance_Leanback_DetailsActionButton = 0x7f110103;

    public static final int TextAppearance_Leanback_DetailsDescriptionBody = 0x7f110104;

    public static final int TextAppearance_Leanback_DetailsDescriptionSubtitle = 0x7f110105;

    public static final int TextAppearance_Leanback_DetailsDescriptionTitle = 0x7f110106;

    public static final int TextAppearance_Leanback_ErrorMessage = 0x7f110107;

    public static final int TextAppearance_Leanback_Header = 0x7f110108;

    public static final int TextAppearance_Leanback_Header_Section = 0x7f110109;

    public static final int TextAppearance_Leanback_ImageCardView = 0x7f11010a;

    public static final int TextAppearance_Leanback_ImageCardView_Content = 0x7f11010b;

    public static final int TextAppearance_Leanback_ImageCardView_Title = 0x7f11010c;

    public static final int TextAppearance_Leanback_PlaybackControlLabel = 0x7f11010d;

    public static final int TextAppearance_Leanback_PlaybackControlsTime = 0x7f11010e;

    public static final int TextAppearance_Leanback_PlaybackMediaItemDuration = 0x7f11010f;

    public static final int TextAppearance_Leanback_PlaybackMediaItemName = 0x7f110110;

    public static final int TextAppearance_Leanback_PlaybackMediaItemNumber = 0x7f110111;

    public static final int TextAppearance_Leanback_PlaybackMediaListHeaderTitle = 0x7f110112;

    public static final int TextAppearance_Leanback_Row_Header = 0x7f110113;

    public static final int TextAppearance_Leanback_Row_Header_Description = 0x7f110114;

    public static final int TextAppearance_Leanback_Row_HoverCardDescription = 0x7f110115;

    public static final int TextAppearance_Leanback_Row_HoverCardTitle = 0x7f110116;

    public static final int TextAppearance_Leanback_SearchTextEdit = 0x7f110117;

    public static final int TextAppearance_Leanback_Title = 0x7f110118;

    /**
     * Starts the Theme_AppCompat block of 11 fields, which fills 0x7f11012a through 0x7f110134
     * without gaps. Values 0x7f11011a to 0x7f110129, between this block and the TextAppearance
     * block, are not assigned by this class.
     */
    public static final int Theme_AppCompat_Leanback = 0x7f11012a;

    /**
     * As with TextAppearance_LeanbackBase, the Base entry has the top value of its block:
     * 0x7f110134, right after VerticalGrid at 0x7f110133.
     */
    public static final int Theme_AppCompat_LeanbackBase = 0x7f110134;

    public static final int Theme_AppCompat_Leanback_Browse = 0x7f11012b;

    public static final int Theme_AppCompat_Leanback_Details = 0x7f11012c;

    public static final int Theme_AppCompat_Leanback_Details_NoSharedElementTransition = 0x7f11012d;

    public static final int Theme_AppCompat_Leanback_GuidedStep = 0x7f11012e;

    /**
     * File order and value order differ here. The file lists GuidedStep (0x7f11012e), then
     * GuidedStepBase (0x7f110131), then GuidedStep_Half (0x7f11012f) and GuidedStep_HalfBase
     * (0x7f110130). By value, the two _Half entries come before GuidedStepBase.
     */
    public static final int Theme_AppCompat_Leanback_GuidedStepBase = 0x7f110131;

    public static final int Theme_AppCompat_Leanback_GuidedStep_Half = 0x7f11012f;

    public static final int Theme_AppCompat_Leanback_GuidedStep_HalfBase = 0x7f110130;

    public static final int Theme_AppCompat_Leanback_Onboarding = 0x7f110132;

    public static final int Theme_AppCompat_Leanback_VerticalGrid = 0x7f110133;

    /**
     * Starts the plain Theme block of 11 fields, covering 0x7f11013d through 0x7f110147. Values
     * 0x7f110135 to 0x7f11013c are not assigned here. The names in this block match the
     * Theme_AppCompat block one for one, and each value is exactly 0x13 above its Theme_AppCompat
     * partner. For example, Browse is 0x7f11012b + 0x13 = 0x7f11013e.
     */
    public static final int Theme_Leanback = 0x7f11013d;

    /**
     * Again the Base entry has the block's highest value, 0x7f110147. Theme_AppCompat_LeanbackBase
     * is 0x7f110134, and 0x7f110134 + 0x13 gives 0x7f110147, which keeps the one-for-one offset
     * between the two theme blocks.
     */
    public static final int Theme_LeanbackBase = 0x7f110147;

    public static final int Theme_Leanback_Browse = 0x7f11013e;

    public static final int Theme_Leanback_Details = 0x7f11013f;

    public static final int Theme_Leanback_Details_NoSharedElementTransition = 0x7f110140;

    public static final int Theme_Leanback_GuidedStep = 0x7f110141;

    /**
     * Same value pattern as the AppCompat GuidedStep group: GuidedStepBase (0x7f110144) sits above
     * both _Half entries (0x7f110142 and 0x7f110143).
     */
    public static final int Theme_Leanback_GuidedStepBase = 0x7f110144;

    public static final int Theme_Leanback_GuidedStep_Half = 0x7f110142;

    public static final int Theme_Leanback_GuidedStep_HalfBase = 0x7f110143;

    public static final int Theme_Leanback_Onboarding = 0x7f110145;

    public static final int Theme_Leanback_VerticalGrid = 0x7f110146;

    /**
     * Starts the Widget block, the largest one: 80 fields spanning 0x7f110199 through 0x7f1101e8,
     * with each value in that span used once. The gap from 0x7f110148 to 0x7f110198, before this
     * block, is not assigned by this class.
     */
    public static final int Widget_Leanback = 0x7f110199;

    /**
     * The Base entry again holds the block's maximum, 0x7f1101e8, one above
     * Widget_Leanback_TitleView at 0x7f1101e7. Any other value in this block is therefore below
     * it.
     */
    public static final int Widget_LeanbackBase = 0x7f1101e8;

    public static final int Widget_Leanback_BaseCardViewStyle = 0x7f11019a;

    public static final int Widget_Leanback_DetailsActionButtonStyle = 0x7f11019b;

    public static final int Widget_Leanback_DetailsActionButtonStyleBase = 0x7f11019c;

    public static final int Widget_Leanback_DetailsDescriptionBodyStyle = 0x7f11019d;

    public static final int Widget_Leanback_DetailsDescriptionSubtitleStyle = 0x7f11019e;

    public static final int Widget_Leanback_DetailsDescriptionTitleStyle = 0x7f11019f;

    public static final int Widget_Leanback_ErrorMessageStyle = 0x7f1101a0;

    public static final int Widget_Leanback_GridItems = 0x7f1101a1;

    public static final int Widget_Leanback_GridItems_VerticalGridView = 0x7f1101a2;

    public static final int Widget_Leanback_GuidanceBreadcrumbStyle = 0x7f1101a3;

    public static final int Widget_Leanback_GuidanceContainerStyle = 0x7f1101a4;

    public static final int Widget_Leanback_GuidanceDescriptionStyle = 0x7f1101a5;

    public static final int Widget_Leanback_GuidanceIconStyle = 0x7f1101a6;

    public static final int Widget_Leanback_GuidanceTitleStyle = 0x7f1101a7;

    public static final int Widget_Leanback_GuidedActionItemCheckmarkStyle = 0x7f1101a8;

    public static final int Widget_Leanback_GuidedActionItemChevronStyle = 0x7f1101a9;

    public static final int Widget_Leanback_GuidedActionItemContainerStyle = 0x7f1101aa;

    public static final int Widget_Leanback_GuidedActionItemContentStyle = 0x7f1101ab;

    public static final int Widget_Leanback_GuidedActionItemDescriptionStyle = 0x7f1101ac;

    public static final int Widget_Leanback_GuidedActionItemIconStyle = 0x7f1101ad;

    public static final int Widget_Leanback_GuidedActionItemTitleStyle = 0x7f1101ae;

    public static final int Widget_Leanback_GuidedActionsContainerStyle = 0x7f1101af;

    public static final int Widget_Leanback_GuidedActionsListStyle = 0x7f1101b0;

    public static final int Widget_Leanback_GuidedActionsSelectorStyle = 0x7f1101b1;

    public static final int Widget_Leanback_GuidedButtonActionsListStyle = 0x7f1101b2;

    public static final int Widget_Leanback_GuidedSubActionsListStyle = 0x7f1101b3;

    public static final int Widget_Leanback_Header = 0x7f1101b4;

    public static final int Widget_Leanback_Header_Section = 0x7f1101b5;

    public static final int Widget_Leanback_Headers = 0x7f1101b6;

    public static final int Widget_Leanback_Headers_VerticalGridView = 0x7f1101b7;

    /**
     * The ImageCardView group's values run 0x7f1101b8 for this entry, then 0x7f1101b9 to
     * 0x7f1101bd for the _BadgeStyle through _TitleStyle entries. Only after those comes
     * ImageCardViewStyle on the next line.
     */
    public static final int Widget_Leanback_ImageCardView = 0x7f1101b8;

    /**
     * Listed second in its group but valued 0x7f1101be, one above ImageCardView_TitleStyle
     * (0x7f1101bd). Like the TitleView entry further down, an entry with no underscore after the
     * shared name gets its value after the underscored entries.
     */
    public static final int Widget_Leanback_ImageCardViewStyle = 0x7f1101be;

    public static final int Widget_Leanback_ImageCardView_BadgeStyle = 0x7f1101b9;

    public static final int Widget_Leanback_ImageCardView_ContentStyle = 0x7f1101ba;

    public static final int Widget_Leanback_ImageCardView_ImageStyle = 0x7f1101bb;

    public static final int Widget_Leanback_ImageCardView_InfoAreaStyle = 0x7f1101bc;

    public static final int Widget_Leanback_ImageCardView_TitleStyle = 0x7f1101bd;

    public static final int Widget_Leanback_OnboardingDescriptionStyle = 0x7f1101bf;

    public static final int Widget_Leanback_OnboardingHeaderStyle = 0x7f1101c0;

    public static final int Widget_Leanback_OnboardingLogoStyle = 0x7f1101c1;

    public static final int Widget_Leanback_OnboardingMainIconStyle = 0x7f1101c2;

    public static final int Widget_Leanback_OnboardingNavigatorContainerStyle = 0x7f1101c3;

    public static final int Widget_Leanback_OnboardingPageIndicatorStyle = 0x7f1101c4;

    public static final int Widget_Leanback_OnboardingStartButtonStyle = 0x7f1101c5;

    public static final int Widget_Leanback_OnboardingStartButtonStyleBase = 0x7f1101c6;

    public static final int Widget_Leanback_OnboardingTitleStyle = 0x7f1101c7;

    /**
     * The picker entries run in value order 0x7f1101c8 to 0x7f1101cb, with the base PickerStyle
     * first, then its Date, Pin and Time variants.
     */
    public static final int Widget_Leanback_PickerStyle = 0x7f1101c8;

    public static final int Widget_Leanback_PickerStyle_DatePickerStyle = 0x7f1101c9;

    public static final int Widget_Leanback_PickerStyle_PinPickerStyle = 0x7f1101ca;

    public static final int Widget_Leanback_PickerStyle_TimePickerStyle = 0x7f1101cb;

    public static final int Widget_Leanback_PlaybackControlLabelStyle = 0x7f1101cc;

    public static final int Widget_Leanback_PlaybackControlsActionIconsStyle = 0x7f1101cd;

    public static final int Widget_Leanback_PlaybackControlsButtonStyle = 0x7f1101ce;

    public static final int Widget_Leanback_PlaybackControlsTimeStyle = 0x7f1101cf;

    public static final int Widget_Leanback_PlaybackMediaItemDetailsStyle = 0x7f1101d0;

    public static final int Widget_Leanback_PlaybackMediaItemDurationStyle = 0x7f1101d1;

    public static final int Widget_Leanback_PlaybackMediaItemNameStyle = 0x7f1101d2;

    public static final int Widget_Leanback_PlaybackMediaItemNumberStyle = 0x7f1101d3;

    public static final int Widget_Leanback_PlaybackMediaItemNumberViewFlipperStyle = 0x7f1101d4;

    public static final int Widget_Leanback_PlaybackMediaItemRowStyle = 0x7f1101d5;

    public static final int Widget_Leanback_PlaybackMediaItemSeparatorStyle = 0x7f1101d6;

    public static final int Widget_Leanback_PlaybackMediaListHeaderStyle = 0x7f1101d7;

    public static final int Widget_Leanback_PlaybackMediaListHeaderTitleStyle = 0x7f1101d8;

    public static final int Widget_Leanback_PlaybackRow = 0x7f1101d9;

    public static final int Widget_Leanback_Row = 0x7f1101da;

    public static final int Widget_Leanback_Row_Header = 0x7f1101db;

    public static final int Widget_Leanback_Row_Header_Description = 0x7f1101dc;

    /**
     * HeaderDock (0x7f1101dd) is listed after the Row_Header entries and takes the next value
     * after Row_Header_Description (0x7f1101dc), so file order and value order agree here.
     */
    public static final int Widget_Leanback_Row_HeaderDock = 0x7f1101dd;

    public static final int Widget_Leanback_Row_HorizontalGridView = 0x7f1101de;

    public static final int Widget_Leanback_Row_HoverCardDescription = 0x7f1101df;

    public static final int Widget_Leanback_Row_HoverCardTitle = 0x7f1101e0;

    public static final int Widget_Leanback_Rows = 0x7f1101e1;

    public static final int Widget_Leanback_Rows_VerticalGridView = 0x7f1101e2;

    public static final int Widget_Leanback_SearchOrbViewStyle = 0x7f1101e3;

    /**
     * Title takes 0x7f1101e4 and its underscored children Title_Icon and Title_Text take
     * 0x7f1101e5 and 0x7f1101e6. TitleView, listed between them, has 0x7f1101e7.
     */
    public static final int Widget_Leanback_Title = 0x7f1101e4;

    /**
     * File order puts this entry before Title_Icon, but its value 0x7f1101e7 is above both
     * Title_Icon and Title_Text.
     */
    public static final int Widget_Leanback_TitleView = 0x7f1101e7;

    public static final int Widget_Leanback_Title_Icon = 0x7f1101e5;

    /**
     * Last field in the file but not the largest value: 0x7f1101e6 is below TitleView (0x7f1101e7)
     * and Widget_LeanbackBase (0x7f1101e8). A new entry cannot safely reuse any value from the
     * block range, because all 80 are taken.
     */
    public static final int Widget_Leanback_Title_Text = 0x7f1101e6;
}
