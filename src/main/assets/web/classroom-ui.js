// Called as (key): window[key]() reports {joined, leaving} for the classroom page; a tap on the
// page's own leave button (#classroom-back) while joined is held back and reported as leaving, so
// the app can ask first, and window[key].leave() then leaves the classroom for its lobby.
(function(key){
  let leaving=false,letGo=false;
  const joined=()=>{const room=document.getElementById('shared-classroom');return !!room&&room.hidden===false};
  document.addEventListener('click',event=>{
    if(letGo||!joined()||!event.target.closest||!event.target.closest('#classroom-back'))return;
    event.preventDefault();event.stopImmediatePropagation();leaving=true;
  },true);
  const state=()=>{const value={joined:joined(),leaving};leaving=false;return value};
  state.leave=()=>{leaving=false;const back=document.getElementById('classroom-back');if(!back)return;letGo=true;try{back.click()}finally{letGo=false}};
  window[key]=state;
})
