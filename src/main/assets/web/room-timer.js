// Called as (key, owner): window[key](timer) takes the app's native timer (or null) and returns the
// classroom page's timer intent for host room.timer, or null when the two agree. The page keeps its
// task clock and pomodoro under tongchuang.clockSession.<owner> and tongchuang.pomoSession.<owner>.
(function(key,owner){
  const read=k=>{try{const x=JSON.parse(localStorage.getItem('tongchuang.'+k+'Session.'+owner));return x&&x.owner===owner?x:null}catch(e){return null}};
  let asked=false,started=null;
  window[key]=timer=>{
    const task=read('clock'),pomo=read('pomo'),page=task||(pomo&&pomo.active?pomo:null);
    if(timer&&asked){started=timer.id;asked=false}
    if(!page){if(timer&&timer.id===started){started=null;return {action:'finish'}}return null}
    if(!timer){asked=true;return task?{action:'start',mode:'stopwatch',title:task.taskName||'同窗笃学'}
      :{action:'start',mode:'pomodoro',workSeconds:pomo.workSeconds||1500,restSeconds:pomo.restSeconds||300,title:(pomo.footprint&&pomo.footprint.title)||'同窗笃学'}}
    if(timer.id!==started||!!page.paused===!!timer.paused)return null;
    return {action:page.paused?'pause':'resume'};
  };
})
