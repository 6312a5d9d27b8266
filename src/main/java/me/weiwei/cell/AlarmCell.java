/*
 * Fills one alarm list row from a JSON object whose "person", "alarm", "distance", "call_count"
 * and "extra" entries drive the name, gender icon, alarm countdown and the waiting or despise
 * line. LoadView must run first, since it looks up every view field that SetData writes to.
 * SetData keeps the row's JSON in data so that a tap on the logo, routed through onClick, reaches
 * onCellClick, which opens PersonActivity with the person id, alarm id and alarm second.
 */
package me.weiwei.cell;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.data.Person;
import me.data.view.ImageDownloadView;
import me.data.view.TimeTextView;
import me.weiwei.R;
import me.weiwei.person.PersonActivity;

import util.misc.Calibrator;
import util.misc.DiscreteManagerUtils;
import util.misc.JsonUtils;
import util.misc.utils;

public class AlarmCell extends ListCell implements View.OnClickListener{
    public void SetData(int row,Object json,int status)
    {
       data = json;
       Object person = JsonUtils.getObject(json, "person");
       logo.setPlaceholder(R.drawable.msg_head_default);
       logo.setImageUrl(JsonUtils.getString(person, "logo",""),DiscreteManagerUtils.IMAGE_TYPE_LOGO);
       logo.setOnClickListener(this);
       name.setText(JsonUtils.getString(person, "name",""));
       
       int gender = JsonUtils.getInteger(person, "gender", 0);
       // The pronoun used in the call line defaults to the male form and switches only for
       // SEX_FEMALE, so an unknown gender also gets the default.
       String TA = "他";
       if(gender == Person.SEX_MALE)   
       {
           genderIcon.setImageResource(R.drawable.list_icon_sex_male);
       }else if(gender == Person.SEX_FEMALE){
           genderIcon.setImageResource(R.drawable.list_icon_sex_female);
           TA = "她";
       }else{
           // Any gender other than the two known values clears the icon, so a reused row doesn't
           // keep the previous person's icon.
           genderIcon.setImageBitmap(null);  
       }
       //距离
       distance.setText(JsonUtils.getString(json,"distance",""));
       //时间
       Object alarm = JsonUtils.getObject(json, "alarm");
       Object alarmType = JsonUtils.getObject(alarm, "alarm_type");
       // An empty or missing alarm_type title counts as no alarm, and the fixed notice replaces
       // the countdown.
       String title = JsonUtils.getString(alarmType, "title", "");
       //如果没有闹钟
       if(TextUtils.isEmpty(title)){
           noAlarm.setVisibility(View.VISIBLE);
           noAlarm.setText("未设置闹钟");
           time.setVisibility(View.GONE);
       }else{
           time.SetPrefix("距"+JsonUtils.getString(alarmType, "title", "")+"  ");
           time.setVisibility(View.VISIBLE);
           noAlarm.setVisibility(View.GONE);   
       }
       
       // Alarm time is seconds since today's local midnight; adding today's midnight (ms, divided
       // to seconds) gives an absolute epoch second. It reads "second" from the alarm, as the
       // click handler does.
       long endtime = JsonUtils.getLong(alarm, "second", 0)+utils.getToday()/1000;
       
       // If that moment has already passed by the server-calibrated clock, the countdown targets
       // the same time tomorrow. For example, second 25200 with midnight at T and now at T+30000
       // gives T+25200, which is past, so it becomes T+111600. Only one day is ever added.
       if(endtime < Calibrator.currentServerMsTime()/1000)
       {
           endtime += 24*3600;
       }
       time.setTime(endtime);
       
       //被叫
       int num_person = JsonUtils.getInteger(json, "call_count",0);
       // With nobody waiting to call, the call line is hidden and the despise line shows instead,
       // but only when extra.despise_days is positive.
       if(num_person == 0)
       {
           call.setVisibility(View.GONE);
           int despise_day = JsonUtils.getInteger(JsonUtils.getObject(json, "extra"),  "despise_days",0);
           if(despise_day > 0)
           {
               despise.setVisibility(View.VISIBLE);
               despise.setText("连续 "+despise_day+" 天被鄙视");
               
           }else{
               despise.setVisibility(View.GONE);
           }
       }else{
           
           call.setVisibility(View.VISIBLE);
           call.setText("等待叫"+TA+num_person+"人");
           despise.setVisibility(View.GONE);
       }
       
    }
    public View LoadView(ViewGroup parent)
    {
     LayoutInflater inflater = LayoutInflater.from(parent.getContext());
     final View view = inflater.inflate(R.layout.cell_alarm,null);
     logo = (ImageDownloadView)view.findViewById(R.id.logo);
     name = (TextView)view.findViewById(R.id.name);
     genderIcon = (ImageView)view.findViewById(R.id.genderIcon);
     distance = (TextView)view.findViewById(R.id.distance);
     time = (TimeTextView)view.findViewById(R.id.time);
     call = (TextView)view.findViewById(R.id.call);
     despise = (TextView)view.findViewById(R.id.despise);
     noAlarm = (TextView)view.findViewById(R.id.tv_no_alarm);
     view.findViewById(R.id.view001).setOnClickListener(this);
     // The view's tag holds this cell, so the cell can be got back from the view.
     view.setTag(this);
     return view;
     
    }
    /**
     * Missing ids and second default to 0 and go to PersonActivity unchanged, and the click always
     * reports itself handled.
     */
    public boolean onCellClick(View view,Object json)
    {
        Object person = JsonUtils.getObject(json, "person");
        Object alarm = JsonUtils.getObject(json, "alarm");
        long alarmId = JsonUtils.getLong(alarm, "id", 0L);
        long sec = JsonUtils.getLong(alarm, "second", 0L);
        System.out.print("alarm id = "+alarmId);
 
        PersonActivity.launch(view.getContext(),JsonUtils.getLong(person, "person_id", 0),alarmId,sec);
        return true;
    }
    public boolean onCellLongClick(View view,Object json){
        return false;
    }

    TextView name;
    ImageDownloadView logo;
    ImageView genderIcon;
    TextView distance;
    TimeTextView time;
    TextView call;
    TextView despise;
    TextView noAlarm;
    Object data;
    @Override
    public void onClick(View v) {
        // Only the logo's clicks go on to onCellClick, using the JSON from the latest SetData.
        if(v.getId() == R.id.logo)
            onCellClick(v, data);
    }
}
