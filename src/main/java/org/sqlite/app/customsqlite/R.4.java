package org.sqlite.app.customsqlite;

// Holds the string resource identifier constants of the nested string class.
public final class R {
  
  public final static class string {
    public final static int filters_movie_ratings_title = 2131624307;
    
    public final static int filters_movie_ratings_unlockall = 2131624308;
    
    public final static int filters_movie_ru_ratings_item0_image = 2131624309;
    
    public final static int filters_movie_ru_ratings_item0_image_color = 2131624310;
    
    public final static int filters_movie_ru_ratings_item0_name = 2131624311;
    
    public final static int filters_movie_ru_ratings_item0_short_name = 2131624312;
    
    public final static int filters_movie_ru_ratings_item1_image = 2131624313;
    
    public final static int filters_movie_ru_ratings_item1_image_color = 2131624314;
    
    public final static int filters_movie_ru_ratings_item1_name = 2131624315;
    
    public final static int filters_movie_ru_ratings_item1_short_name = 2131624316;
    
    public final static int filters_movie_ru_ratings_item2_image = 2131624317;
    
    public final static int filters_movie_ru_ratings_item2_image_color = 2131624318;
    
    public final static int filters_movie_ru_ratings_item2_name = 2131624319;
    
    public final static int filters_movie_ru_ratings_item2_short_name = 2131624320;
    
    public final static int filters_movie_ru_ratings_item3_image = 2131624321;
    
    public final static int filters_movie_ru_ratings_item3_image_color = 2131624322;
    
    public final static int filters_movie_ru_ratings_item3_name = 2131624323;
    
    public final static int filters_movie_ru_ratings_item3_short_name = 2131624324;
    
    public final static int filters_movie_ru_ratings_item4_image = 2131624325;
    
    public final static int filters_movie_ru_ratings_item4_image_color = 2131624326;
    
    public final static int filters_movie_ru_ratings_item4_name = 2131624327;
    
    public final static int filters_movie_ru_ratings_item4_short_name = 2131624328;
    
    public final static int filters_movie_ru_ratings_item5_image = 2131624329;
    
    public final static int filters_movie_ru_ratings_item5_image_color = 2131624330;
    
    public final static int filters_movie_ru_ratings_item5_name = 2131624331;
    
    public final static int filters_movie_ru_ratings_item5_short_name = 2131624332;
    
    public final static int filters_root_genres_title = 2131624333;
    
    public final static int filters_star_ratings_any_text = 2131624334;
    
    public final static int filters_star_ratings_item0_image = 2131624335;
    
    public final static int filters_star_ratings_item0_image_color = 2131624336;
    
    public final static int filters_star_ratings_item0_name = 2131624337;
    
    public final static int filters_star_ratings_item1_image = 2131624338;
    
    public final static int filters_star_ratings_item2_image = 2131624339;
    
    public final static int filters_star_ratings_item3_image = 2131624340;
    
    public final static int filters_star_ratings_item4_image = 2131624341;
    
    public final static int filters_star_ratings_item5_image = 2131624342;
    
    public final static int filters_star_ratings_item6_image = 2131624343;
    
    public final static int filters_star_ratings_item7_image = 2131624344;
    
    public final static int filters_star_ratings_title = 2131624345;
    
    public final static int filters_tv_ratings_any_text = 2131624346;
    
    public final static int filters_tv_ratings_ru_banned = 2131624347;
    
    public final static int filters_tv_ratings_title = 2131624349;
    
    public final static int filters_tv_ratings_unlockall = 2131624350;
    
    public final static int filters_tv_ru_ratings_item0_image = 2131624351;
    
    public final static int filters_tv_ru_ratings_item0_image_color = 2131624352;
    
    public final static int filters_tv_ru_ratings_item0_name = 2131624353;
    
    public final static int filters_tv_ru_ratings_item0_short_name = 2131624354;
    
    public final static int filters_tv_ru_ratings_item1_image = 2131624355;
    
    public final static int filters_tv_ru_ratings_item1_image_color = 2131624356;
    
    public final static int filters_tv_ru_ratings_item1_name = 2131624357;
    
    public final static int filters_tv_ru_ratings_item1_short_name = 2131624358;
    
    public final static int filters_tv_ru_ratings_item2_image = 2131624359;
    
    public final static int filters_tv_ru_ratings_item2_image_color = 2131624360;
    
    public final static int filters_tv_ru_ratings_item2_name = 2131624361;
    
    public final static int filters_tv_ru_ratings_item2_short_name = 2131624362;
    
    public final static int filters_tv_ru_ratings_item3_image = 2131624363;
    
    public final static int filters_tv_ru_ratings_item3_image_color = 2131624364;
    
    public final static int filters_tv_ru_ratings_item3_name = 2131624365;
    
    public final static int filters_tv_ru_ratings_item3_short_name = 2131624366;
    
    public final static int filters_tv_ru_ratings_item4_image = 2131624367;
    
    public final static int filters_tv_ru_ratings_item4_image_color = 2131624368;
    
    public final static int filters_tv_ru_ratings_item4_name = 2131624369;
    
    public final static int filters_tv_ru_ratings_item4_short_name = 2131624370;
    
    public final static int filters_tv_ru_ratings_item5_image = 2131624371;
    
    public final static int filters_tv_ru_ratings_item5_image_color = 2131624372;
    
    public final static int filters_tv_ru_ratings_item5_name = 2131624373;
    
    public final static int filters_tv_ru_ratings_item5_short_name = 2131624374;
    
    public final static int filters_tv_us_ratings_item0_image = 2131624375;
    
    public final static int filters_tv_us_ratings_item0_image_color = 2131624376;
    
    public final static int filters_tv_us_ratings_item0_name = 2131624377;
    
    public final static int filters_tv_us_ratings_item0_short_name = 2131624378;
    
    public final static int filters_tv_us_ratings_item1_image = 2131624379;
    
    public final static int filters_tv_us_ratings_item1_image_color = 2131624380;
    
    public final static int filters_tv_us_ratings_item1_name = 2131624381;
    
    public final static int filters_tv_us_ratings_item1_short_name = 2131624382;
    
    public final static int filters_tv_us_ratings_item2_image = 2131624383;
    
    public final static int filters_tv_us_ratings_item2_image_color = 2131624384;
    
    public final static int filters_tv_us_ratings_item2_name = 2131624385;
    
    public final static int filters_tv_us_ratings_item2_short_name = 2131624386;
    
    public final static int filters_tv_us_ratings_item3_image = 2131624387;
    
    public final static int filters_tv_us_ratings_item3_image_color = 2131624388;
    
    public final static int filters_tv_us_ratings_item3_name = 2131624389;
    
    public final static int filters_tv_us_ratings_item3_short_name = 2131624390;
    
    public final static int filters_tv_us_ratings_item4_image = 2131624391;
    
    public final static int filters_tv_us_ratings_item4_image_color = 2131624392;
    
    public final static int filters_tv_us_ratings_item4_name = 2131624393;
    
    public final static int filters_tv_us_ratings_item4_short_name = 2131624394;
    
    public final static int filters_tv_us_ratings_item5_image = 2131624395;
    
    public final static int filters_tv_us_ratings_item5_image_color = 2131624396;
    
    public final static int filters_tv_us_ratings_item5_name = 2131624397;
    
    public final static int filters_tv_us_ratings_item5_short_name = 2131624398;
    
    public final static int filters_tv_us_ratings_item6_image = 2131624399;
    
    public final static int filters_tv_us_ratings_item6_image_color = 2131624400;
    
    public final static int filters_tv_us_ratings_item6_name = 2131624401;
    
    public final static int filters_tv_us_ratings_item6_short_name = 2131624402;
    
    public final static int filters_tv_us_ratings_item7_image = 2131624403;
    
    public final static int filters_tv_us_ratings_item7_image_color = 2131624404;
    
    public final static int filters_tv_us_ratings_item7_name = 2131624405;
    
    public final static int filters_tv_us_ratings_item7_short_name = 2131624406;
    
    public final static int gateway_name = 2131624407;
    
    public final static int gateway_nickname = 2131624408;
    
    public final static int genre_label = 2131624409;
    
    public final static int getting_providers = 2131624410;
    
    public final static int grid_no_result = 2131624411;
    
    public final static int grid_showings_background_color_description = 2131624412;
    
    public final static int grid_showings_background_color_image = 2131624413;
    
    public final static int grid_showings_background_color_type = 2131624414;
    
    public final static int grid_stations_background_color_description = 2131624415;
    
    public final static int grid_stations_background_color_image = 2131624416;
    
    public final static int grid_stations_background_color_type = 2131624417;
    
    public final static int grid_timebar_background_color_description = 2131624418;
    
    public final static int grid_timebar_background_color_image = 2131624419;
    
    public final static int grid_timebar_background_color_type = 2131624420;
    
    public final static int guide_btn_now = 2131624421;
    
    public final static int guide_categories_action_and_adventure = 2131624422;
    
    public final static int guide_categories_action_and_adventure_action = 2131624423;
    
    public final static int guide_categories_action_and_adventure_adventure = 2131624424;
    
    public final static int guide_categories_action_and_adventure_image = 2131624425;
    
    public final static int guide_categories_action_and_adventure_martial_arts = 2131624426;
    
    public final static int guide_categories_action_and_adventure_western = 2131624427;
    
    public final static int guide_categories_any = 2131624428;
    
    public final static int guide_categories_any_image = 2131624429;
    
    public final static int guide_categories_arts = 2131624430;
    
    public final static int guide_categories_arts_anthology = 2131624431;
    
    public final static int guide_categories_arts_art = 2131624432;
    
    public final static int guide_categories_arts_arts_and_crafts = 2131624433;
    
    public final static int guide_categories_arts_awards = 2131624434;
    
    public final static int guide_categories_arts_dance = 2131624435;
    
    public final static int guide_categories_arts_image = 2131624436;
    
    public final static int guide_categories_arts_music = 2131624437;
    
    public final static int guide_categories_arts_performing_arts = 2131624438;
    
    public final static int guide_categories_arts_theater = 2131624439;
    
    public final static int guide_categories_arts_variety = 2131624440;
    
    public final static int guide_categories_children = 2131624441;
    
    public final static int guide_categories_children_animated = 2131624442;
    
    public final static int guide_categories_children_educational = 2131624443;
    
    public final static int guide_categories_children_holiday = 2131624444;
    
    public final static int guide_categories_children_image = 2131624445;
    
    public final static int guide_categories_children_in_general = 2131624446;
    
    public final static int guide_categories_children_musical = 2131624447;
    
    public final static int guide_categories_children_special = 2131624448;
    
    public final static int guide_categories_comedy = 2131624449;
    
    public final static int guide_categories_comedy_animated = 2131624450;
    
    public final static int guide_categories_comedy_comedy_drama = 2131624451;
    
    public final static int guide_categories_comedy_image = 2131624452;
    
    public final static int guide_categories_comedy_in_general = 2131624453;
    
    public final static int guide_categories_comedy_musical = 2131624454;
    
    public final static int guide_categories_comedy_romantic = 2131624455;
    
    public final static int guide_categories_comedy_sitcom = 2131624456;
    
    public final static int guide_categories_comedy_standup = 2131624457;
    
    public final static int guide_categories_documentary = 2131624458;
    
    public final static int guide_categories_documentary_animals = 2131624459;
    
    public final static int guide_categories_documentary_biography = 2131624460;
    
    public final static int guide_categories_documentary_docudrama = 2131624461;
    
    public final static int guide_categories_documentary_historical = 2131624462;
    
    public final static int guide_categories_documentary_image = 2131624463;
    
    public final static int guide_categories_documentary_in_general = 2131624464;
    
    public final static int guide_categories_documentary_medical = 2131624465;
    
    public final static int guide_categories_drama = 2131624466;
    
    public final static int guide_categories_drama_anime = 2131624467;
    
    public final static int guide_categories_drama_crime = 2131624468;
    
    public final static int guide_categories_drama_docudrama = 2131624469;
    
    public final static int guide_categories_drama_fantasy = 2131624470;
    
    public final static int guide_categories_drama_historical = 2131624471;
    
    public final static int guide_categories_drama_image = 2131624472;
    
    public final static int guide_categories_drama_in_general = 2131624473;
    
    public final static int guide_categories_drama_medical = 2131624474;
    
    public final static int guide_categories_drama_miniseries = 2131624475;
    
    public final static int guide_categories_drama_mystery = 2131624476;
    
    public final static int guide_categories_drama_romance = 2131624477;
    
    public final static int guide_categories_drama_sci_fi = 2131624478;
    
    public final static int guide_categories_drama_soap = 2131624479;
    
    public final static int guide_categories_drama_suspense = 2131624480;
    
    public final static int guide_categories_educational = 2131624481;
    
    public final static int guide_categories_educational_animals = 2131624482;
    
    public final static int guide_categories_educational_biography = 2131624483;
    
    public final static int guide_categories_educational_computers = 2131624484;
    
    public final static int guide_categories_educational_debate = 2131624485;
    
    public final static int guide_categories_educational_documentary = 2131624486;
    
    public final static int guide_categories_educational_history = 2131624487;
    
    public final static int guide_categories_educational_image = 2131624488;
    
    public final static int guide_categories_educational_in_general = 2131624489;
    
    public final static int guide_categories_educational_law = 2131624490;
    
    public final static int guide_categories_educational_medicine = 2131624491;
    
    public final static int guide_categories_educational_nature = 2131624492;
    
    public final static int guide_categories_educational_science = 2131624493;
    
    public final static int guide_categories_living = 2131624494;
    
    public final static int guide_categories_living_automotive = 2131624495;
    
    public final static int guide_categories_living_aviation = 2131624496;
    
    public final static int guide_categories_living_boating = 2131624497;
    
    public final static int guide_categories_living_collectibles = 2131624498;
    
    public final static int guide_categories_living_community = 2131624499;
    
    public final static int guide_categories_living_cooking = 2131624500;
    
    public final static int guide_categories_living_entertainment = 2131624501;
    
    public final static int guide_categories_living_fashion = 2131624502;
    
    public final static int guide_categories_living_fundraiser = 2131624503;
    
    public final static int guide_categories_living_health = 2131624504;
    
    public final static int guide_categories_living_holiday = 2131624505;
    
    public final static int guide_categories_living_home_and_garden = 2131624506;
    
    public final static int guide_categories_living_how_to = 2131624507;
    
    public final static int guide_categories_living_image = 2131624508;
    
    public final static int guide_categories_living_motorcycle = 2131624509;
    
    public final static int guide_categories_living_outdoors = 2131624510;
    
    public final static int guide_categories_living_paranormal = 2131624511;
    
    public final static int guide_categories_living_parenting = 2131624512;
    
    public final static int guide_categories_living_religious = 2131624513;
    
    public final static int guide_categories_living_self_improvement = 2131624514;
    
    public final static int guide_categories_living_shopping = 2131624515;
    
    public final static int guide_categories_living_travel = 2131624516;
    
    public final static int guide_categories_movies = 2131624517;
    
    public final static int guide_categories_movies_action_and_adventure = 2131624518;
    
    public final static int guide_categories_movies_adult = 2131624519;
    
    public final static int guide_categories_movies_animation = 2131624520;
    
    public final static int guide_categories_movies_biopic = 2131624521;
    
    public final static int guide_categories_movies_comedy = 2131624522;
    
    public final static int guide_categories_movies_documentary = 2131624523;
    
    public final static int guide_categories_movies_drama = 2131624524;
    
    public final static int guide_categories_movies_family = 2131624525;
    
    public final static int guide_categories_movies_fantasy = 2131624526;
    
    public final static int guide_categories_movies_horror = 2131624527;
    
    public final static int guide_categories_movies_image = 2131624528;
    
    public final static int guide_categories_movies_musical = 2131624529;
    
    public final static int guide_categories_movies_mystery_and_suspense = 2131624530;
    
    public final static int guide_categories_movies_romance = 2131624531;
    
    public final static int guide_categories_movies_sci_fi = 2131624532;
    
    public final static int guide_categories_movies_war = 2131624533;
    
    public final static int guide_categories_movies_western = 2131624534;
    
    public final static int guide_categories_news_and_business = 2131624535;
    
    public final static int guide_categories_news_and_business_agriculture = 2131624536;
    
    public final static int guide_categories_news_and_business_business_and_finance = 2131624537;
    
    public final static int guide_categories_news_and_business_image = 2131624538;
    
    public final static int guide_categories_news_and_business_magazine = 2131624539;
    
    public final static int guide_categories_news_and_business_news = 2131624540;
    
    public final static int guide_categories_news_and_business_politics = 2131624541;
    
    public final static int guide_categories_news_and_business_sports = 2131624542;
    
    public final static int guide_categories_news_and_business_weather = 2131624543;
    
    public final static int guide_categories_reality = 2131624544;
    
    public final static int guide_categories_reality_comedy = 2131624545;
    
    public final static int guide_categories_reality_game_show = 2131624546;
    
    public final static int guide_categories_reality_image = 2131624547;
    
    public final static int guide_categories_reality_in_general = 2131624548;
    
    public final static int guide_categories_reality_law_and_order = 2131624549;
    
    public final static int guide_categories_reality_medical = 2131624550;
    
    public final static int guide_categories_sports = 2131624551;
    
    public final static int guide_categories_sports_baseball = 2131624552;
    
    public final static int guide_categories_sports_basketball = 2131624553;
    
    public final static int guide_categories_sports_beach = 2131624554;
    
    public final static int guide_categories_sports_bicycle = 2131624555;
    
    public final static int guide_categories_sports_boat = 2131624556;
    
    public final static int guide_categories_sports_bodybuilding = 2131624557;
    
    public final static int guide_categories_sports_bowling = 2131624558;
    
    public final static int guide_categories_sports_boxing = 2131624559;
    
    public final static int guide_categories_sports_football = 2131624560;
    
    public final static int guide_categories_sports_golf = 2131624561;
    
    public final static int guide_categories_sports_gymnastics = 2131624562;
    
    public final static int guide_categories_sports_hockey = 2131624563;
    
    public final static int guide_categories_sports_horse_or_dog = 2131624564;
    
    public final static int guide_categories_sports_image = 2131624565;
    
    public final static int guide_categories_sports_international = 2131624566;
    
    public final static int guide_categories_sports_martial_arts = 2131624567;
    
    public final static int guide_categories_sports_motorsports = 2131624568;
    
    public final static int guide_categories_sports_olympics = 2131624569;
    
    public final static int guide_categories_sports_other = 2131624570;
    
    public final static int guide_categories_sports_outdoors = 2131624571;
    
    public final static int guide_categories_sports_pool_or_billiards = 2131624572;
    
    public final static int guide_categories_sports_racquet = 2131624573;
    
    public final static int guide_categories_sports_rodeo = 2131624574;
    
    public final static int guide_categories_sports_skating = 2131624575;
    
    public final static int guide_categories_sports_soccer_or_rugby = 2131624576;
    
    public final static int guide_categories_sports_softball = 2131624577;
    
    public final static int guide_categories_sports_tennis = 2131624578;
    
    public final static int guide_categories_sports_track_and_field = 2131624579;
    
    public final static int guide_categories_sports_volleyball = 2131624580;
    
    public final static int guide_categories_sports_water_sports = 2131624581;
    
    public final static int guide_categories_sports_winter_sports = 2131624582;
    
    public final static int guide_categories_sports_wrestling = 2131624583;
    
    public final static int guide_categories_talk_show = 2131624584;
    
    public final static int guide_categories_talk_show_comedy = 2131624585;
    
    public final static int guide_categories_talk_show_entertainment = 2131624586;
    
    public final static int guide_categories_talk_show_image = 2131624587;
    
    public final static int guide_categories_talk_show_in_general = 2131624588;
    
    public final static int guide_categories_talk_show_interview = 2131624589;
    
    public final static int guide_categories_talk_show_news = 2131624590;
    
    public final static int guide_categories_talk_show_public_affairs = 2131624591;
    
    public final static int guide_categories_talk_show_sports_talk = 2131624592;
    
    public final static int guide_categories_unknown = 2131624593;
    
    public final static int guide_filter_favorites_only = 2131624594;
    
    public final static int guide_filter_hd_only = 2131624595;
    
    public final static int guide_filter_streaming_only = 2131624596;
    
    public final static int guide_label_loadng = 2131624597;
    
    public final static int guide_live_title = 2131624598;
    
    public final static int guide_new_title = 2131624599;
    
    public final static int guide_options_title = 2131624600;
    
    public final static int guide_repeat_title = 2131624601;
    
    public final static int guide_role_default = 2131624602;
    
    public final static int guide_root_category_images_arts = 2131624603;
    
    public final static int guide_root_category_images_children = 2131624604;
    
    public final static int guide_root_category_images_comedy = 2131624605;
    
    public final static int guide_root_category_images_documentary = 2131624606;
    
    public final static int guide_root_category_images_drama = 2131624607;
    
    public final static int guide_root_category_images_educational = 2131624608;
    
    public final static int guide_root_category_images_living = 2131624609;
    
    public final static int guide_root_category_images_movies = 2131624610;
    
    public final static int guide_root_category_images_news_and_business = 2131624611;
    
    public final static int guide_root_category_images_reality = 2131624612;
    
    public final static int guide_root_category_images_sports = 2131624613;
    
    public final static int guide_root_category_images_talk_show = 2131624614;
    
    public final static int hd_filter_name = 2131624615;
    
    public final static int header_background_color_description = 2131624616;
    
    public final static int header_background_color_image = 2131624617;
    
    public final static int header_background_color_type = 2131624618;
    
    public final static int keep = 2131624619;
    
    public final static int keyboard_placeholder_text = 2131624620;
    
    public final static int limit = 2131624621;
    
    public final static int livetvmws = 2131624622;
    
    public final static int livetvmwspostbody_key = 2131624623;
    
    public final static int livetvmwspostbody_value = 2131624624;
    
    public final static int livetvurl = 2131624625;
  }
}
